/*
 * Shows Android toasts through a static queue shared by all callers. Each toast call enqueues a
 * message and then tries to drain the whole queue into the given activity. When that activity is
 * null, finishing or destroyed, messages stay queued until a later call with a live activity. A
 * resource-id message wins over text, and any positive duration means a long toast.
 */
package pl.pw.btool.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Queue;

public class Toaster {

    /**
     * Shared across activities and emptied only by being drained in showToasts.
     */
    private static Queue<MyToast> queue = new LinkedList<>();

    public static void cancel() {
    }

    private static class MyToast {
        private CharSequence msg;
        /**
         * Zero means no resource id, and showToasts then falls back to the text.
         */
        int msgId;
        /**
         * Zero selects Toast.LENGTH_SHORT and any positive value selects LENGTH_LONG.
         */
        private int duration;

		public MyToast(CharSequence msg, int length) {
			this.msg = msg;
			duration = length;
		}

        public MyToast(String msg) {
            this.msg = msg;
        }

        public MyToast(int msgId) {
            this.msgId = msgId;
        }

        public CharSequence getMsg() {
            return msg;
        }

        public int getMsgId() {
            return msgId;
        }

		public int getDuration() {
			return duration;
		}
    }

	public static void toast(Activity ctx, int msgId) {
        queue.add(new MyToast(msgId));
        showToasts(ctx);
    }

    public static void toast(Activity ctx, CharSequence msg) {
    	// Duration 0 gives a short toast.
    	toast(ctx, msg, 0);
    }

	public static void toast(Activity ctx, CharSequence msg, int length) {
		queue.add(new MyToast(msg, length));
		showToasts(ctx);
	}

    public static void showToasts(Activity ctx) {
        if (!isActivityAlive(ctx)) {
            // we're in the background, abort
            return;
        }
        try {
        	// Each message is removed before it is shown, so a toast that throws is dropped while
        	// the ones behind it stay queued.
        	while (!queue.isEmpty()) {
                MyToast toast = queue.poll();
                if (toast == null) {
                    return;
                }
                if (toast.getMsgId() > 0) {
                    Toast.makeText(ctx, toast.getMsgId(), toast.getDuration() > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                } else if (toast.getMsg() != null) {
                    int dur = toast.getDuration() > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                    Toast.makeText(ctx, toast.getMsg(), dur).show();
                }
            }
        } catch (Throwable ex) {
            // Catching Throwable keeps any failure in Toast creation from reaching the caller.
            Log.d("Toaster", "Cannot create toast");
            // do not crash the app when a toast cannot be shown
        }
    }

    private static boolean isActivityAlive(Activity ctx) {
        if (ctx == null) return false;
        return !ctx.isFinishing() && !ctx.isDestroyed();
    }

}
