// Stand-in helper shared by the TT and QQ ad SDK stand-ins: plain placeholder ads on the main thread, no network.
package adstub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

public class StandIn {
    public static final int TT_COLOUR = 0xFF1565C0;
    public static final int QQ_COLOUR = 0xFF2E7D32;

    public static void post(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    /** Answers a load after the call returns: no fill when the system property stubs.nofill (tt,qq) names the network. */
    public static void answer(String network, Runnable noFill, Runnable fill) {
        boolean none = Arrays.asList(System.getProperty("stubs.nofill", "").split(",")).contains(network);
        post(none ? noFill : fill, 0);
    }

    /** A solid colour with a word on it. */
    public static View placeholder(Context context, int colour, String word) {
        TextView view = new TextView(context);
        view.setText(word);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(colour);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /** Runs the action each time the view is shown in a window. */
    public static void onShown(View view, Runnable action) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                post(action, 0);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** Shows the view in a dialog over the activity. */
    public static Dialog popup(Activity activity, View view, DialogInterface.OnDismissListener onDismiss) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
        return dialog;
    }
}
