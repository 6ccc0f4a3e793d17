/*
 * Groups many small callback interfaces as nested types of one holder class, so callers refer to
 * them as Listeners.X. Each interface declares event methods only, with no default bodies, so an
 * implementer must supply every method. MarkerListener and SilentListener declare no methods and
 * act only as types. ActionListener extends BindListener, so its implementers handle both onBind
 * and onAction.
 */
package com.velsalin.rolo.calllog;

import android.widget.EditText;

import com.velsalin.rolo.model.ContactItem;

public class Listeners {

    public interface SearchListener {

        void onSearchStarted();
        void onSearchCount(int count);
        void onSearchEnded();

    }

    public interface InputListener {

        void onInputChanged(String text);
        void onInputCleared();
    }

    public interface EditListener {

        void onEditChanged(String message);

        /**
         * Hands over the EditText itself, so the listener can read or change the field directly.
         */
        void onEditAttached(EditText editText);

        void onReload();
    }

    public interface BindListener {
        /**
         * Receives the model Section being bound.
         */
        public void onBind(com.velsalin.rolo.model.Section sect);
    }

    public interface ActionListener extends BindListener {
        void onAction();
    }

    public interface MarkerListener {
    }

    public interface CountListener {
        public void onCount(int count);
    }

    public interface SilentListener {
    }

    public interface PanelListener {
        void onShow();
        void onHide();
    }

    public interface ScrollListener {
        void onScrollStart();
        void onScrolled(int dy);
    }

    public interface SubmitListener {
        void onSubmit();
        /**
         * Reports the finished submission with a message and an int delay, apart from the onSubmit
         * start signal.
         */
        void onSubmitted(String message, int delay);
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface OpenListener {
        void onOpen();
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface SyncListener {
        void onSyncStart();
        void onSyncEnd();
    }

    public interface LoadListener
    {
        void onLoadStart();
        void onLoadEnd();
    }

    public interface ContactListener
    {
        public void onContactSelected(ContactItem item);
        public void onContactRemoved(ContactItem item);
    }

    public interface ClearListener
    {
        void onClear();
    }

    public interface DismissListener {
        void onDismiss();
    }

    public interface ClickListener {
        void onClick();
    }

    public interface TimeListener {
        void onTick();
        /**
         * onTick has no arguments, while onTimeUpdate carries a timestamp and the seconds left.
         */
        void onTimeUpdate(long timestamp, int secondsRemaining);
    }

    public interface ToggleListener {
        void onToggle(boolean isChecked);
    }

}
