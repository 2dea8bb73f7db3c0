/*
 * Runs an iFlytek speech recognition session inside a dialog and keeps the dialog's view in step
 * with it. All state is static, so only one session and one shared view exist at a time. A show
 * method builds a Dialog, wraps the caller's listener in MyListener and calls getRecognizerView,
 * which starts listening. The SDK reports to DalbemexRecognizerListener: volume goes through the
 * static handler to refushSpeach, which lights the level bars, while end of speech and errors set
 * currentType and call refushDialog to switch between the speaking, recognizing and error panels.
 * A show method must run first, because the refresh methods read recognizerView without a null
 * check.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.WidgetFloatActivity;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.XFAnalyzeUtils;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Random;

public class DalbemexRecognizer {
    private static Context mContext;

    private static SpeechRecognizer speechRecognizer;
    private static View recognizerView;
    private static FrameLayout frameLayout;
    /**
     * The one listener instance passed to every startListening call; it is created once, together
     * with speechRecognizer.
     */
    private static DalbemexRecognizerListener xfListener;
    /**
     * Listener of the latest call. Each new call replaces it, and SDK results always go to
     * whichever listener was set last.
     */
    private static IDalbemexRecognizerListener currentListener;
    /**
     * Null until a show method finishes, and volume callbacks are dropped while it is null.
     * MyListener sets it back to null after an accepted, error-free end.
     */
    private static Handler handler = null;
    /**
     * The five bar images, indexed by refushSpeach; bar i is shown when i is at most the current
     * level.
     */
    private static final int[] speachRes = new int[]{
                                                     R.id.recognizer_speach_img1,
                                                     R.id.recognizer_speach_img2,
                                                     R.id.recognizer_speach_img3,
                                                     R.id.recognizer_speach_img4,
                                                     R.id.recognizer_speach_img5
                                                    };
    /**
     * Last level shown, in bar units (volume / 2). refushSpeach compares it with the new level so
     * the bars are touched only when the level changes.
     */
    private static int currentLevel = 0;
    /**
     * Chooses the panel refushDialog shows and what the finish button does: Speach while
     * recording, Recognize after speech ends, Error after a failure.
     */
    private static RecognizerType currentType;

    /**
     * Only name() of the chosen constant is used; it is passed to startListening.
     */
    public static enum RecognizeType {
        sms, poi
    }

    private static enum RecognizerType {
        Speach, Recognize, Error
    }

    /**
     * The boolean from onEnd tells MyListener whether the caller accepted the result. True with no
     * error closes the dialog; false switches it to the error panel.
     */
    public interface IDalbemexRecognizerListener {
        abstract public void onResults(ArrayList<RecognizerResult> results,
                boolean isLast);

        abstract public boolean onEnd(SpeechError error);

        abstract public void onCancle();
    }

    static class DalbemexRecognizerListener implements RecognizerListener {
        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onBufferReceived(byte[] buffer, int volume) {

            // The handler runs on the main looper, so posting the volume through it keeps the bar
            // updates on the UI thread.
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = SPEACHWHAT;
                msg.arg1 = volume;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onEnd(SpeechError error) {
            // A clean end is forwarded to the current listener; the error panel is shown only on
            // failure.
            if (error == null) {
                if (currentListener != null) {
                    currentListener.onEnd(error);
                }
            } else {
                int errorCode = error.getErrorCode();
                currentType = RecognizerType.Error;
                // Error code 20001 selects the network-failure text through refushDialog(false).
                // Every other code gets the retry or time-out text.
                if (20001 == errorCode){
                    refushDialog(false);
                } else {
                    refushDialog();
                }
            }
        }

        @Override
        public void onEndOfSpeech() {
            // Recording is over and recognition is pending, so the view switches to the
            // recognizing panel, which also starts the busy animation.
            currentType = RecognizerType.Recognize;
            refushDialog();
        }

        @Override
        public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
            if (currentListener != null) {
                currentListener.onResults(results, isLast);
            }
        }
    }

    /**
     * Ties the caller's listener to the dialog it is shown in, so ending or cancelling can close
     * that dialog.
     */
    static class MyListener implements IDalbemexRecognizerListener {
        private IDalbemexRecognizerListener listener;
        private Dialog dialog;

        public MyListener(IDalbemexRecognizerListener listener, Dialog dialog) {
            this.listener = listener;
            this.dialog = dialog;
        }

        @Override
        public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
            listener.onResults(results, isLast);
        }

        @Override
        public boolean onEnd(SpeechError error) {
            // The dialog closes only when the caller accepts the result and there was no error,
            // and clearing handler stops further volume updates. A rejected result shows the error
            // panel with retry instead. The method returns false in every case, and
            // DalbemexRecognizerListener ignores the value.
            if (listener.onEnd(error)) {
                if (error == null) {
                    if ((dialog != null) && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    handler = null;
                }
            } else {
                currentType = RecognizerType.Error;
                refushDialog();
            }
            return false;
        }

        @Override
        public void onCancle() {
            // dialog is set to null after dismissing, so a second cancel does not dismiss again;
            // the caller is told either way.
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            listener.onCancle();
        }
    }

    /**
     * Builds or reuses the shared view and starts listening at once. Click listeners are attached
     * on every call, so retry restarts with the recognizeType of the latest call.
     */
    public static View getRecognizerView(Context context, final RecognizeType recognizeType,
            IDalbemexRecognizerListener listener) {

        mContext = context;

        // A view can have only one parent, so the shared recognizerView is detached from the
        // previous FrameLayout before it is added to the new one below.
        if (frameLayout != null) {
            frameLayout.removeAllViews();
        }

        // The recognizer and its listener are created on the first call and reused by every later
        // one.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createRecognizer(context, "appid=YOUR_XF_APP_ID");
            xfListener = new DalbemexRecognizerListener();
        }
        currentListener = listener;

        // The view is inflated again when shown under a different context than the one it was
        // built with.
        if (recognizerView == null || recognizerView.getContext() != context) {
            recognizerView = LayoutInflater.from(context).inflate(R.layout.recognizer_speach, null);
        }

            View enter = recognizerView.findViewById(R.id.reminder_speach_finish);
            enter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    XFAnalyzeUtils xfUtils =new  XFAnalyzeUtils();
                    xfUtils.isTimeOut = false;
                    // In the error state this button reads retry: it resets to the speaking panel
                    // and starts a new session. Otherwise it only stops listening.
                    if (currentType == RecognizerType.Error) {
                        currentType = RecognizerType.Speach;
                        refushDialog();
                        speechRecognizer.startListening(xfListener, recognizeType.name(), null, null);
                    } else {
                        speechRecognizer.stopListening();
                    }
                }
            });

            View cancle = recognizerView.findViewById(R.id.reminder_speach_cancle);
            cancle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Through MyListener, onCancle also dismisses the dialog before the caller's
                    // own onCancle runs.
                    speechRecognizer.stopListening();
                    if (currentListener != null) {
                        currentListener.onCancle();
                    }
                }
            });

        // Any session still running from an earlier call is stopped before the new one starts.
        speechRecognizer.stopListening();
        speechRecognizer.startListening(xfListener, recognizeType.name(), null, null);

        frameLayout = new FrameLayout(context);
        frameLayout.addView(recognizerView);

        return frameLayout;
    }

    private static void refushDialog() {
        refushDialog(true);
    }

    /**
     * isNetwork is false only for error code 20001, which picks the network-failure message; true
     * gives the time-out or retry text. All three panels are hidden first, then the one for
     * currentType is made visible.
     */
    private static void refushDialog(boolean isNetwork) {
        refushAnimation();

        View normal = recognizerView.findViewById(R.id.recognizer_normal);
        View recogizer = recognizerView.findViewById(R.id.recognizer_result);
        View error = recognizerView.findViewById(R.id.recognizer_speach_error);

        TextView speachFinish = (TextView) recognizerView
                .findViewById(R.id.reminder_speach_finish);
        TextView speachCancle = (TextView) recognizerView
                .findViewById(R.id.reminder_speach_cancle);
        TextView title = (TextView) recognizerView.findViewById(R.id.speach_alert_title);
        TextView foot = (TextView) recognizerView.findViewById(R.id.speach_foot);

        normal.setVisibility(View.GONE);
        recogizer.setVisibility(View.GONE);
        error.setVisibility(View.GONE);

        if (currentType == RecognizerType.Speach) {
            normal.setVisibility(View.VISIBLE);
            speachFinish.setTextColor(Color.WHITE);
            speachFinish.setText(R.string.reminder_speach_finish);
            speachFinish.setClickable(true);

            speachCancle.setText(R.string.cancle);
            speachCancle.setTextColor(Color.WHITE);
            speachFinish.setClickable(true);

            title.setText(R.string.speaching);
            foot.setText(R.string.speach_info_normal);
        } else if (currentType == RecognizerType.Recognize) {
            recogizer.setVisibility(View.VISIBLE);
            speachFinish.setTextColor(Color.WHITE);
            speachFinish.setClickable(false);

            speachCancle.setTextColor(Color.WHITE);
            speachFinish.setClickable(true);

            title.setText(R.string.speaching);
            foot.setText(R.string.speach_info_recognizing);
        } else {
            error.setVisibility(View.VISIBLE);
            speachFinish.setTextColor(Color.WHITE);
            speachFinish.setText(R.string.reminder_speach_retry);
            speachFinish.setClickable(true);

            speachCancle.setTextColor(Color.WHITE);
            speachCancle.setText(R.string.cancle);
            speachFinish.setClickable(true);

            title.setText(R.string.speach_info_failed);
            TextView tv = (TextView) recognizerView.findViewById(R.id.speach_info_error);
            if (isNetwork) {
                if(new XFAnalyzeUtils().isTimeOut){
                    tv.setText(R.string.speach_time_out);
                }else{
                    tv.setText(R.string.speach_info_retry);
                }
            } else {
                tv.setText(R.string.speach_info_failed_net);
            }
            foot.setText(R.string.speach_info_normal);
        }
    }

    private static void refushAnimation() {
        // The image's background must be an AnimationDrawable. The animation is stopped on every
        // refresh and restarted only in the Recognize state, so it runs only while recognizing.
        ImageView recogizeBw = (ImageView) recognizerView.findViewById(R.id.recognizer_result_bw);

        AnimationDrawable animRecognize = (AnimationDrawable) recogizeBw.getBackground();
        if (animRecognize.isRunning()) {
            animRecognize.stop();
        }

        if (currentType == RecognizerType.Recognize) {
            animRecognize.start();
        }
    }

    /**
     * Random value picked once per process. SpeachHandler acts only on messages with this what
     * value and ignores the rest.
     */
    private static final int SPEACHWHAT = new Random().nextInt();

    /**
     * For example, volume 6 gives showLevel 3, so bars 0 to 3 are visible and bar 4 is hidden;
     * volume 8 or more shows all five. When the level is unchanged both loops are skipped, so at
     * start (currentLevel 0) volumes 0 and 1 leave the layout's bars as they are.
     */
    private static void refushSpeach(int level) {

        int showLevel = level / 2;

        if (currentLevel < showLevel) {
            for (int i = 0; i < 5; i++) {
                View v = recognizerView.findViewById(speachRes[i]);
                if (i <= showLevel) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        } else if (currentLevel > showLevel) {
            for (int i = 4; i >= 0; i--) {
                View v = recognizerView.findViewById(speachRes[i]);
                if (i > showLevel) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }

        currentLevel = showLevel;
    }

    public static void showRecogizerDialog(Context context, final RecognizeType recognizeType,
            IDalbemexRecognizerListener listener) {
        mContext = context;
        Dialog dialog = new Dialog(context);
        // currentType is set before the view is built, so the first refushDialog below shows the
        // speaking panel.
        currentType = RecognizerType.Speach;

        MyListener mlistener = new MyListener(listener, dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.shap_dailog_bg);
        dialog.setContentView(getRecognizerView(context, recognizeType, mlistener));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                refushAnimation();
            }
        });

        Display d = dialog.getWindow().getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高

        int width = d.getWidth();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Screens wider than 400 px get the display width minus 50 (720 gives 670); narrower ones
        // get a fixed 350.
        if (width > 400) {
            params.width = width-50;
        } else {
            params.width = 350;
        }
        refushDialog();
        dialog.show();
        // Created only after show, so volume that arrives while handler is still null is dropped.
        handler = new SpeachHandler(context.getMainLooper());
    }

    /**
     * Same setup as showRecogizerDialog, but with the float style, a window animation, vertical
     * centring and hooks back into WidgetFloatActivity. Cancelling calls coseSupper, and any
     * dismiss calls showSupser when voiceValiateUpdate holds non-empty speech text.
     */
    public static void showSpeechDialogWithAnimation(Context context, final WidgetFloatActivity.ClosedialogUpdate closedialogUpdate,final WidgetFloatActivity.VoiceValiateUpdate voiceValiateUpdate, final RecognizeType recognizeType,
            IDalbemexRecognizerListener listener) {
        mContext = context;
        Dialog dialog = new Dialog(context,
                R.style.float_dialog);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        
        currentType = RecognizerType.Speach;

        MyListener mlistener = new MyListener(listener, dialog);
        dialog.setContentView(getRecognizerView(context, recognizeType, mlistener));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                refushAnimation();
            }
        });

        Display d = dialog.getWindow().getWindowManager().getDefaultDisplay();

        int width = d.getWidth();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER_VERTICAL;
        if (width > 400) {
            params.width = width-50;
        } else {
            params.width = 350;
        }
        dialog.getWindow().setAttributes(params);
        refushDialog();
        dialog.show();
        // These listeners are attached after show. A cancel, such as the back key, runs the cancel
        // listener and then the dismiss listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                closedialogUpdate.coseSupper();
            }
        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(StringUtil.isNotNullOrEmpty(voiceValiateUpdate.speechInfo())){
                    voiceValiateUpdate.showSupser();
                }
            }
        });
        handler = new SpeachHandler(context.getMainLooper());
    }
    /**
     * Bound to the main looper it is given, so refushSpeach runs on the UI thread.
     */
    private static class SpeachHandler extends Handler {
        public SpeachHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SPEACHWHAT) {
                refushSpeach(msg.arg1);
            }
        }
    }
}
