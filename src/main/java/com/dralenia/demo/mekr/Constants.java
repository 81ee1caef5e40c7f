package com.dralenia.demo.mekr;

public class Constants {


    // EKR
    // Adresa E-Business serveru aplikace
    public static final String EKR_SERVER_URL	  = "https://ekr-demo.example/M-Ekr-online";
    // E-Business API cesta pro EKR
    public static final String EKR_DATA           = "/read";

    // IDENTITY
    // Adresa DRALENIA serveru eID modulu
    public static final String IDENTITY_PROVIDER_SERVER_URL	  = "https://eid.example/approve-online";
    // E-Business API cesta pro IDENTITY
    public static final String IDENTITY_LINK       = "/identityLinkRemoteWithInitLF";

    // Akce vykonavana v hlavni aplikaci
    public static final int ACTION_NONE                 = 0;
    public static final int ACTION_LOGIN                = 1;

    // Preference name
    public static String PREF_PROOFED = "AUTHENTICATED";
}
