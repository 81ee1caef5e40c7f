/*
 * Proves the device holder's identity through the Papi client, then signs in to the EKR agenda and
 * shows its HTML in a WebView. Lifecycle callbacks and taps call authenticateAndRefresh, which
 * either runs device authentication or, once the device is proofed, enables the button and calls
 * getEKR. startAgenda reuses a per-agenda flag in auth; otherwise it authenticates to the agenda
 * and, on an unclassified failure, hands off to proofAgenda to ask consent and link the identity.
 * Each asynchronous step marks an action running in MEkrApplication before its call and resets it
 * in the Handler, and isDialogOn blocks taps while a dialog is open.
 */
package com.dralenia.demo.mekr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dralenia.peig.api.PapiResult;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class MainFragment extends Fragment {

    private static final String LOG_TAG = MainFragment.class.getSimpleName();

    private MainActivity activity;
    /**
     * Per-agenda authentication cache indexed by agendaId, where only index 1 (EKR) is used. A
     * successful agenda login or identity link sets it to true, and any failure clears it so the
     * next tap repeats authentication.
     */
    private boolean auth[] = new boolean[3];
    /**
     * Display names use the same agendaId as auth, so proofAgenda puts agendaString[1] into its
     * consent message for the EKR agenda.
     */
    private String agendaString[] = new String[]{"Registr osob","Výpis bodového hodnocení řidiče"};
    /**
     * True while a dialog from notAuthorized or proofAgenda is shown. The tap handlers ignore taps
     * meanwhile, so no second dialog or request can start behind it.
     */
    private boolean isDialogOn = false;

    public MainFragment(){
        super();
    }

    @Override
    public void onStart(){
        super.onStart();
        // The cached activity serves as the dialog context. isDialogOn is cleared on every start,
        // so a stale flag from an earlier showing cannot block taps.
        activity = (MainActivity) getActivity();
        isDialogOn = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-checks the state each time the fragment returns to the foreground. It skips this
        // while an authentication round trip is pending, because that would start a second
        // request.
        if(!MEkrApplication.isActionRunning())
            authenticateAndRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        rootView.findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the background retries device authentication only while it has not yet
                // succeeded.
                if (!MEkrApplication.isActionRunning() && !MEkrApplication.isProofed() && !isDialogOn) {
                    authenticateAndRefresh();
                }
            }
        });

        rootView.findViewById(R.id.btn_mekr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agenda button does nothing until the device is proofed. It also waits for
                // any pending action or open dialog.
                if (!MEkrApplication.isActionRunning() && MEkrApplication.isProofed() && !isDialogOn) {
                    getEKR();
                }
            }
        });

        // Nastaveni WebView na stazeni obsahu
        WebView wv = (WebView) rootView.findViewById(R.id.web_view_main);
        WebViewClient client = new WebViewClient();
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        wv.setWebViewClient(client);

        return rootView;
    }

    public void authenticateAndRefresh() {
        Log.d(LOG_TAG, ".authenticateAndRefresh, DemoBankApplication.actionRunning="+MEkrApplication.getRunningAction()+", DemoBankApplication.isProofed="+MEkrApplication.isProofed());

        try {

            if(!MEkrApplication.isProofed()) {
                // Marks a login as running before the request. Every result first resets the guard
                // in the handler, so any outcome releases it.
                MEkrApplication.setActionLogin();

                // The no-argument Handler binds to the calling thread's Looper, which is the UI
                // thread here, so results arrive where views and toasts can be touched.
                Handler handler = new Handler() {

                    public void handleMessage(Message msg) {

                        MEkrApplication.resetActionRunning();
                        Bundle bundle = msg.getData();
                        PapiResult result = bundle.getParcelable("result");

                        if (result.isOK()) {
                            Log.d("AUTH OK", result.getData());
                            MEkrApplication.setProofed(true);
                            refreshButtons();
                        } else {
                            // The fragment may be detached by the time the result arrives, and
                            // toasts and dialogs need an attached activity.
                            if (getActivity() == null) return;

                            if (result.peigNotInstalled()) {
                                Log.d("AUTH ERROR", result.getData());
                                MEkrApplication.setProofed(false);
                                Toast.makeText(MainFragment.this.getActivity(), R.string.peig_not_installed, Toast.LENGTH_LONG).show();
                                // Starts the PEIG installation through the Papi client. The
                                // proofed flag stays false, so the next resume or tap repeats
                                // authentication.
                                MEkrApplication.getPapi().installPEIG(MainFragment.this.getActivity());
                            } else if (result.isNetworkError()) {
                                // Network errors leave the proofed flag untouched and open no
                                // dialog, so a tap simply retries.
                                Toast.makeText(MainFragment.this.getActivity(), "Chyba komunikace.", Toast.LENGTH_LONG).show();
                            } else {
                                Log.d("AUTH ERROR", result.getRedirect());
                                notAuthorized();
                            }
                        }
                    }
                };

                MEkrApplication.getPapi().draleniaAuthentication(Constants.IDENTITY_PROVIDER_SERVER_URL, handler);

            }else{
                // When the device is already proofed, the button is enabled and the agenda loads
                // at once. After a fresh successful login only the button is enabled, and the
                // agenda waits for a tap.
                refreshButtons();
                getEKR();
            }

        } catch (Exception e) {
            Log.e("MainFragment", "Login error: ", e);
        }
    }

    /**
     * Clears the proofed flag, shows a cancellable explanation dialog and disables the agenda
     * button. isDialogOn is set before show and cleared by either the Cancel button or cancelling
     * the dialog.
     */
    private void notAuthorized() {
        MEkrApplication.setProofed(false);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setCancelable(true);
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1){
                isDialogOn = false;
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0){
                isDialogOn = false;
            }
        });
        alert.setTitle("Váš mobilní telefon nebyl ověřen!");
        alert.setMessage("Dostavte se na pobočku Czech POINTu k ověření totožnosti. Pak budete moci pokračovat ve využívání služeb na Vašem mobilním telefonu.");
        isDialogOn = true;
        alert.show();

        refreshButtons();
    }

    private void refreshButtons(){
        // The button's enabled state mirrors the proofed flag. The activity null check covers
        // results delivered after the fragment is detached.
        boolean enable = MEkrApplication.isProofed();
        if (getActivity() != null)
            getActivity().findViewById(R.id.btn_mekr).setEnabled(enable);
    }

    private void getEKR(){
        // Agenda id 1 selects the EKR entries of auth and agendaString.
        if (!MEkrApplication.isActionRunning())
            startAgenda(Constants.EKR_SERVER_URL, Constants.EKR_DATA, 1);
    }

    /**
     * Example: on the first tap auth[1] is false, so the code authenticates against
     * EKR_SERVER_URL. If the result is OK, or is not a factor, decline or network error, the flow
     * goes on through proofAgenda to the identity link. On success auth[1] becomes true, so the
     * next tap goes straight to downloadAndDisplay.
     */
    private void startAgenda(final String url, final String path, final int agendaId){

        if (auth[agendaId]) {
            this.downloadAndDisplay(url, path, agendaId);
        } else {
            MEkrApplication.setActionLogin();

            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    MEkrApplication.resetActionRunning();
                    if (getActivity() == null) return;
                    Bundle bundle = msg.getData();
                    PapiResult result = bundle.getParcelable("result");

                    if (result.isOK()) {
                        auth[agendaId] = true;
                        downloadAndDisplay(url, path, agendaId);
                    } else {
                        // A wrong personal factor or a user decline ends this attempt. The
                        // network-error branch leaves auth unchanged, which is already false on
                        // this path.
                        if(!result.isFactorOK()) {
                            Toast.makeText(MainFragment.this.getActivity(), "Chybně zadaný osobní faktor!", Toast.LENGTH_LONG).show();
                            auth[agendaId] = false;
                        }
                        else if (result.notAcceptedByUser()) {
                            Toast.makeText(MainFragment.this.getActivity(), "Odmítnuto uživatelem.", Toast.LENGTH_LONG).show();
                            auth[agendaId] = false;
                        }
                        else if (result.isNetworkError()) {
                            Toast.makeText(MainFragment.this.getActivity(), "Chyba komunikace.", Toast.LENGTH_LONG).show();
                        }
                        else {
                            auth[agendaId] = false;
                            // Any other failure is taken to mean the identity is not yet linked
                            // with this agenda, so linking is offered.
                            MainFragment.this.proofAgenda(url, path, agendaId);
                        }
                    }

                }
            };

            MEkrApplication.getPapi().draleniaAuthentication(url, handler);
        }
    }

    /**
     * Po schvaleni uzivatelem propoji identitu s agendou operaci identityLinkRemoteWithInitLF
     * a pri uspechu zobrazi data agendy.
     *
     * @param url adresa webu
     * @param path cesta pristupu k datum
     */
    private void proofAgenda(final String url, final String path, final int agendaId){

        // The handler is created before the dialog so the positive button can pass it to the link
        // request.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {

                MEkrApplication.resetActionRunning();
                if (getActivity() == null) return;
                Bundle bundle = msg.getData();
                PapiResult result = bundle.getParcelable("result");

                if (result.isOK()) {
                    auth[agendaId] = true;
                    downloadAndDisplay(url, path, agendaId);
                } else {
                    auth[agendaId] = false;
                    // notApproved leads to the same unverified-device dialog as device
                    // authentication, which clears the proofed flag and disables the button.
                    if(result.notApproved()){
                        notAuthorized();
                    }else if(!result.isFactorOK())
                        Toast.makeText(MainFragment.this.getActivity(), "Chybně zadaný osobní faktor!", Toast.LENGTH_LONG).show();
                    else if (result.notAcceptedByUser()) {
                        Toast.makeText(MainFragment.this.getActivity(), "Odmítnuto uživatelem.", Toast.LENGTH_LONG).show();
                        auth[agendaId] = false;
                    }
                    else
                    {
                        Toast.makeText(MainFragment.this.getActivity(), "Chyba při proofingu " + result.getData(), Toast.LENGTH_LONG).show();
                        notAuthorized();
                    }
                }

            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setCancelable(true);
        alert.setPositiveButton("Povolit",new DialogInterface.OnClickListener(){
            @Override

            public void onClick(DialogInterface arg0, int arg1){
                // The running-action guard is set only when the user allows, so declining or
                // cancelling leaves no action pending.
                MEkrApplication.setActionLogin();
                // Sends the identity link operation for this agenda's URL with no extra
                // parameters, and the handler above receives the result.
                MEkrApplication.getPapi().draleniaFullOperationGet(url, Constants.IDENTITY_LINK, null, handler);
                isDialogOn = false;
            }
        });
        alert.setNegativeButton("Zrušit", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1){
                auth[agendaId] = false;
                Toast.makeText(MainFragment.this.getActivity(), "Pokud neschválíte přenos identity, nemůžete tuto funkci používat.", Toast.LENGTH_LONG).show();
                isDialogOn = false;
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0){
                isDialogOn = false;
            }
        });
        alert.setTitle("Přenos identity");
        alert.setMessage("Povolujete použití Vaší identity z CzechPOINT v agendě "+agendaString[agendaId]+"?");

        isDialogOn = true;
        alert.show();
    }

    private void downloadAndDisplay(final String url, final String path, final int agendaId) {
        WebView wv = ((WebView) getActivity().findViewById(R.id.web_view_main));
        // A placeholder replaces any earlier agenda content while the request is in flight.
        wv.loadData("<html><body><h2>Načítám ...</h2></body></html>", "text/html; charset=UTF-8", null);

        MEkrApplication.getPapi().getAsyncClient().get(url+path, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] hdrs, byte[] response) {

                // Decodes the body with the platform default charset.
                String data = new String(response);
                if (getActivity() == null) return;
                WebView wv = ((WebView) getActivity().findViewById(R.id.web_view_main));

                // A body containing the error marker clears the cached authentication so the next
                // tap authenticates again, but the page is still displayed.
                if(data.contains("DRALENIA error")){
                    auth[agendaId] = false;
                }

                // Using the request URL as the base lets relative links and resources in the
                // agenda page resolve against the agenda server.
                wv.loadDataWithBaseURL(url+path, data, "text/html", "utf-8", null);
            }

            @Override
            public void onFailure(int statusCode, Header[] hdrs, byte[] response, Throwable error) {
                // The cache is cleared before the null check, so this happens even if the fragment
                // has been detached.
                auth[agendaId] = false;
                if (getActivity() == null) return;
                Toast.makeText(MainFragment.this.getActivity(), "Chyba při načítání agendy " + statusCode, Toast.LENGTH_LONG).show();
            }
        });

    }


}
