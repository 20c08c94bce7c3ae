/*
 * Performs key dispatch by hand below Android P, sending an event through an activity's or
 * dialog's window, then the decor view's unhandled-key dispatchers, then the activity or dialog
 * itself, or else through a root view and a caller-supplied handler. On P and later,
 * dispatchUnhandledKeyEvent does nothing and dispatchKeyEvent only calls the handler. The
 * reflective lookups for the action bar menu hook and the dialog key listener field are each tried
 * once. Their outcome, found or not, is kept in static fields.
 */
package ui.keyevent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.dalrivik.gp.ps007c.R;

/**
 * <p>
 * KeyEvent をディスパッチするための共通ヘルパーです。
 */
public final class KeyDispatchHelper {

    private static Field mOnKeyListenerField;
    private static Method onMenuKeyEventMethod;
    /**
     * Set after the first attempt whether or not it succeeded, so a missing member is never
     * searched for again and its field stays null.
     */
    private static boolean dialogFieldLookedUp;
    private static boolean menuMethodLookedUp;

    /**
     * Dispatcher に unhandled KeyEvent を渡します。
     * <p>
     * {@link Build.VERSION_CODES#P} 以降では無視されます。
     *
     * @param root  root となる View
     * @param event Dispatcher に渡す KeyEvent
     * @return いずれかの Dispatcher が event を処理すれば true
     */
    public static boolean dispatchUnhandledKeyEvent(View root, KeyEvent event) {
        boolean result = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // The manager lives on the root view as a tag, so each root keeps one manager across
            // events; it is created and stored on first use.
            KeyEventUtils.UnhandledKeyManager unhandledKeyManager = (KeyEventUtils.UnhandledKeyManager)root.getTag(R.id.tag_unhandled_key_event_manager);
            if (unhandledKeyManager == null) {
                unhandledKeyManager = new KeyEventUtils.UnhandledKeyManager();
                root.setTag(R.id.tag_unhandled_key_event_manager, unhandledKeyManager);
            }
            result = unhandledKeyManager.preDispatch(event);
        }
        return result;
    }

    /**
     * KeyEvent をディスパッチ後処理含めて代行実行します。
     *
     * @param handler  KeyEvent を処理するハンドラ。null なら false を返す
     * @param root     root となる View 。null でも構わない
     * @param callback KeyEvent の入力先となる Activity ／ Dialog なら特殊処理をする。Activity/Dialog 以外の場合は無視される
     * @param event    ディスパッチする KeyEvent
     * @return ディスパッチ後処理含めていずれかのディスパッチで event が処理されれば true
     */
    public static boolean dispatchKeyEvent(KeyEventHandler handler, View root, Window.Callback callback,
                                           KeyEvent event) {
        boolean result = false;

        // A null handler gives false before any other step, for every platform level and callback
        // type.
        if (handler == null) {
            return result;
        }

        // On P and later, root and callback are ignored and the handler alone decides the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = handler.handleKeyEvent(event);

        } else {

            if (callback instanceof Activity) {
                // Same value as KeyEvent.KEYCODE_MENU.
                final int KEYCODE_MENU = 82;

                Activity activity = (Activity)callback;


                // The activity is told of user interaction before any part of the chain sees the
                // key.
                activity.onUserInteraction();

                Window activityWindow = activity.getWindow();

                if (activityWindow.hasFeature(
                        Window.FEATURE_ACTION_BAR)) {

                    ActionBar bar = activity.getActionBar();
                    // Only the menu key goes to the action bar, and only when the window has the
                    // action bar feature and a bar exists.
                    if (event.getKeyCode() == KEYCODE_MENU && bar != null) {

                        if (!menuMethodLookedUp) {
                            try {
                                onMenuKeyEventMethod = bar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                            } catch (NoSuchMethodException e) {
                            }
                            menuMethodLookedUp = true;
                        }

                        if (onMenuKeyEventMethod != null) {
                            try {
                                // If the reflective call throws, result stays false and the event
                                // continues to the window.
                                result = (boolean)onMenuKeyEventMethod.invoke(bar, event);
                            } catch (IllegalAccessException | InvocationTargetException e) {
                            }
                        }

                        if (result) {
                            return result;
                        }
                    }
                }

                // Each stage runs only if the one before declined: window views, then the decor's
                // unhandled-key dispatchers, then the activity's own key callbacks through
                // event.dispatch. A null decor passes null dispatcher state.
                if (!activityWindow.superDispatchKeyEvent(event)) {
                    View decor = activityWindow.getDecorView();
                    if (!KeyEventUtils.dispatchUnhandledKeyEvent(decor, event)) {
                        result = event.dispatch(activity, decor != null ? decor.getKeyDispatcherState() : null, activity);
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
                // Returns here, so for activities neither the handler nor root is ever used.
                return result;
            } else if (callback instanceof Dialog) {
                Dialog dialog = (Dialog)callback;

                if (!dialogFieldLookedUp) {
                    try {
                        final String mOnKeyListener = "mOnKeyListener";
                        // Reads the dialog's private key listener by reflection; if the field is
                        // absent, the listener step is skipped.
                        mOnKeyListenerField = Dialog.class.getDeclaredField(mOnKeyListener);
                        mOnKeyListenerField.setAccessible(true);
                    } catch (NoSuchFieldException e) {
                    }
                    dialogFieldLookedUp = true;
                }

                DialogInterface.OnKeyListener keyListener = null;
                if (mOnKeyListenerField != null) {
                    try {
                        keyListener = (DialogInterface.OnKeyListener)mOnKeyListenerField.get(dialog);
                    } catch (IllegalAccessException e) {
                    }
                }

                // A listener that consumes the key ends dispatch with true. Otherwise the dialog
                // runs the same window, decor and event.dispatch chain as an activity.
                boolean consumedByListener = keyListener != null && keyListener.onKey(dialog, event.getKeyCode(), event);
                if (!consumedByListener) {
                    Window dialogWindow = dialog.getWindow();

                    if (!dialogWindow.superDispatchKeyEvent(event)) {
                        View decor = dialogWindow.getDecorView();
                        if (!KeyEventUtils.dispatchUnhandledKeyEvent(decor, event)) {
                            result = event.dispatch(dialog, decor != null ? decor.getKeyDispatcherState() : null, dialog);
                        } else {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
                return result;
            }

            // View / handler path

            if (root != null && KeyEventUtils.dispatchUnhandledKeyEvent(root, event)) {
                result = true;
            } else {

                // Reached for any callback that is neither Activity nor Dialog, including null;
                // the handler runs only when root is null or its unhandled-key dispatchers
                // decline.
                result = handler.handleKeyEvent(event);
            }
        }
        return result;
    }

    /**
     * KeyEvent を処理するハンドラです。
     */
    public interface KeyEventHandler {

        /**
         * KeyEvent を処理します。
         *
         * @param event この KeyEvent がディスパッチされます
         * @return KeyEvent が処理されれば true
         */
        boolean handleKeyEvent(KeyEvent event);
    }
}
