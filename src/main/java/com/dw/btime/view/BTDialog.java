/*
 * Builds and shows themed Android alert, list, choice and picker dialogs through static helpers.
 * It picks a material style from API 21, a holo style from API 14 and the plain builder below
 * that. The alert, list and choice helpers share one static showing flag: each returns at once
 * while the flag is set and sets it after a successful show. Buttons, item taps, cancels and
 * dismissals clear it, and where a caller listener runs, the flag is cleared first. From API 14
 * each dialog is created, given an OnShowListener that restyles it through one of three
 * changeTitleDividerColor overloads, and then shown. Below 14 it is shown straight from the
 * builder with no restyling.
 */
package com.dw.btime.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.dw.btime.tv.R;

import java.lang.reflect.Field;

/**
 * NewApi lint is suppressed because the calls that need newer releases, such as the themed Builder
 * constructor, getDatePicker and setOnShowListener, sit behind runtime SDK_INT checks in each
 * method.
 */
@SuppressLint("NewApi")
public class BTDialog {

    /**
     * Process-wide flag that lets only one dialog from this class be open at a time. Every show
     * method except the two pickers returns at once while it is true. It is set only after show()
     * returns without throwing, and cleared by a button, an item tap, a cancel or any other
     * dismissal. It is a plain static with no locking, so it should only be touched from the main
     * thread.
     */
    public static boolean showing;

    /**
     * Receives the button taps of the showCommonDialog overloads. Each call comes after the flag
     * is cleared and the dialog dismissed, and a button that was left out means its method is
     * never called.
     */
    public static interface OnDlgClickListener{
        public void onPositiveClick();
        public void onNegativeClick();
    }

    /**
     * Gets the hour and minute set in showTimePickerDialog; the picker is always built in 24-hour
     * mode, so the hour runs from 0 to 23.
     */
    public static interface OnDlgTimePickerListener{
        public void onTimeSeted(TimePicker view, int hourOfDay, int minute);
    }

    /**
     * Receives the zero-based index of the tapped row from the list and single-choice helpers,
     * after the dialog has already closed.
     */
    public interface OnDlgListItemClickListener{
        public void onListItemClick(int position);
    }

    /**
     * Called on every checkbox toggle with the row index and its new state while the dialog stays
     * open; no summary is sent when it closes.
     */
    public interface OnDlgMultiChoiceClickListener{
        public void onClick(int which, boolean isChecked);
    }

    /**
     * Gets the date set in showDatePickerDialog, with the month passed on exactly as the
     * DatePicker reports it, which is zero-based.
     */
    public static interface OnDlgDatePickerListener{
        public void onDateSeted(DatePicker view, int year,int monthOfYear, int dayOfMonth);
    }

    /**
     * Has the same button callbacks as OnDlgClickListener plus onCancel, which showCommonDialogTV
     * calls when back or an outside tap cancels a cancelable dialog.
     */
    public static interface OnDlgClickListenerTV{
        public void onPositiveClick();
        public void onNegativeClick();
        public void onCancel();
    }

    /**
     * Restyles an alert once it is on screen. It runs from an OnShowListener because the title
     * divider, buttons and list view exist only after the content is built. The divider is looked
     * up by name, so no platform id constant is needed, and if no view comes back it keeps its
     * default look. Any exception is printed, and the dialog keeps whatever styling was applied
     * before the failure.
     */
    public static void changeTitleDividerColor(AlertDialog dialog){
        if(dialog==null)
            return;
        try{
            View view = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
            if(view!=null)
                view.setBackgroundColor(dialog.getContext().getResources().getColor(R.color.custom_holo_light_orange));
            // Below API 21 both buttons get the custom holo drawable. On API 21 and up, for
            // example API 23, the buttons keep the theme's own look.
            if(Build.VERSION.SDK_INT<21){
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if(btn!=null)
                    btn.setBackgroundResource(R.drawable.btn_custom_holo_alert);
                btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if(btn!=null)
                    btn.setBackgroundResource(R.drawable.btn_custom_holo_alert);
            }
            // getListView is null for a plain message dialog, so this part only affects the list
            // and choice dialogs.
            ListView listView = dialog.getListView();
            if(listView!=null){
                if(Build.VERSION.SDK_INT>=21){
                    // From API 21 the list gets a 2-pixel divider in a fixed ARGB color between
                    // rows instead of a custom selector.
                    listView.setDivider(new ColorDrawable(0xffe0e0e0));
                    listView.setDividerHeight(2);
                }else{
                    // Below 21 the pressed-row highlight reuses the button drawable, so list rows
                    // and buttons match.
                    listView.setSelector(R.drawable.btn_custom_holo_alert);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a message dialog from resource ids. A title, message or button is added only when its
     * id is above 0, and view is placed in the body when it is not null. Example: with titleResId
     * 0, a valid okResId and cancelResId 0, the dialog is untitled and has one positive button.
     * That button clears the flag, dismisses the dialog and then calls onPositiveClick.
     */
    public static void showCommonDialog(Context context, int titleResId,
            int msgResId, View view, final boolean isCancelOnTouchOutsideOrBackKey,
            int okResId, int cancelResId, final OnDlgClickListener listener){
    	if(showing)
    		return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Every alert helper repeats this theme choice: the material style from API 21, the holo
        // style from 14 to 20, and below 14 the plain Builder with the context's own theme.
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        // A resource id of 0 or less means no title; the same test gates the message.
        if(titleResId>0)
            builder.setTitle(titleResId);
        if(msgResId>0){
            builder.setMessage(msgResId);
        }
        if(view!=null){
            builder.setView(view);
        }
        // When false, neither back nor an outside tap closes the dialog, and onCancel never fires.
        // The flag is then cleared through a button or another dismissal.
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        // Back or an outside tap on a cancelable dialog lands here; in this variant no caller
        // callback is made for it.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            }
        });
        if(okResId>0){
            // The flag is cleared before the callback, so onPositiveClick can open another dialog
            // from this class without being turned away.
            builder.setPositiveButton(okResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	setShowing(false);
                	((AlertDialog)dialog).setOnDismissListener(null);
                    dialog.dismiss();
                    if(listener!=null)
                        listener.onPositiveClick();
                }
            });
        }else{
            // An id of 0 or less leaves the positive button out. If both button ids are unset and
            // cancelable is false, no button or key closes the dialog, and it stays up until the
            // view or the caller dismisses it.
            builder.setPositiveButton(null, null);
        }
        if(cancelResId>0){
            builder.setNegativeButton(cancelResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	setShowing(false);
                	((AlertDialog)dialog).setOnDismissListener(null);
                    dialog.dismiss();
                    // onNegativeClick follows the same order as the positive button: the flag is
                    // cleared, the dialog is dismissed, then the caller is called.
                    if(listener!=null)
                        listener.onNegativeClick();
                }
            });
        }else{
            builder.setNegativeButton(null, null);
        }
        // From API 14 the dialog is created first, so the restyling listener and the dismiss hook
        // are attached before show. An exception from create or show is swallowed and nothing
        // appears.
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            // Below API 14 there is no restyling and no try block, so an exception from show
            // reaches the caller.
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * Works like the resource-id showCommonDialog, except that cancelling a cancelable dialog also
     * calls listener.onCancel. The caller therefore hears of back and outside-tap closes as well
     * as button taps.
     */
    public static void showCommonDialogTV(Context context, int titleResId,
            int msgResId, View view, final boolean isCancelOnTouchOutsideOrBackKey,
            int okResId, int cancelResId, final OnDlgClickListenerTV listener){
    	if(showing)
    		return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        if(titleResId>0)
            builder.setTitle(titleResId);
        if(msgResId>0){
            builder.setMessage(msgResId);
        }
        if(view!=null){
            builder.setView(view);
        }
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        // The caller's onCancel runs with the flag already false, so it may open another dialog
        // from this class.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            	if(listener!=null)
            		listener.onCancel();
            }
        });
        if(okResId>0){
            builder.setPositiveButton(okResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	setShowing(false);
                	((AlertDialog)dialog).setOnDismissListener(null);
                    dialog.dismiss();
                    if(listener!=null)
                        listener.onPositiveClick();
                }
            });
        }else{
            builder.setPositiveButton(null, null);
        }
        if(cancelResId>0){
            builder.setNegativeButton(cancelResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	setShowing(false);
                	((AlertDialog)dialog).setOnDismissListener(null);
                    dialog.dismiss();
                    if(listener!=null)
                        listener.onNegativeClick();
                }
            });
        }else{
            builder.setNegativeButton(null, null);
        }
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * Shows a 24-hour time picker that starts at hourOfDay and minute and forwards the chosen time
     * to listener. It neither checks nor changes the showing flag, so it can open over another
     * dialog and does not block later ones. A null listener is allowed, and the set time is then
     * dropped.
     */
    public static void showTimePickerDialog(Context context, int hourOfDay, int minute, final OnDlgTimePickerListener listener){
        // Adapts the platform callback to OnDlgTimePickerListener, passing the picker and values
        // through unchanged.
        TimePickerDialog.OnTimeSetListener listener1 = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if(listener!=null)
                    listener.onTimeSeted(view, hourOfDay, minute);
            }
        };
        TimePickerDialog dialog = null;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            // The subclass constructor sets the str_babyinfo_birth_time title, and this line then
            // clears it, so only releases below 21 show that title.
            dialog = new NewTimePickerDialog(context, R.style.custom_material_dialog_date_picker, listener1, hourOfDay, minute, true);
            dialog.setTitle(null);
        }else{
            if(sdkVersion>=14)
                dialog = new NewTimePickerDialog(context, R.style.custom_holo_dialog_date_picker, listener1, hourOfDay, minute, true);
            else
                dialog = new NewTimePickerDialog(context, listener1, hourOfDay, minute, true);
        }
        // From API 14 the TimePickerDialog overload restyles the picker on show. No dismiss hook
        // is set because this picker does not use the flag, and an exception from show is
        // swallowed.
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((TimePickerDialog)dialog);
                    }
                });
                dialog.show();
            }catch(Exception e){

            }
        }else{
            // Below API 14 the picker shows unstyled, and any exception from show reaches the
            // caller.
            dialog.show();
        }
    }

    /**
     * Restyles a shown time picker. The title divider, and below API 21 the two buttons, are
     * handled as for alerts, then the selection divider of the hour and minute NumberPickers gets
     * the same color. The pickers and the divider field are found by reflection on internal
     * platform ids and a private NumberPicker field. A failed lookup leaves its value null and
     * later steps skip it, so at worst the dialog keeps its default look.
     */
    public static void changeTitleDividerColor(TimePickerDialog dialog){
        if(dialog==null)
            return;
        try{
            // One resolved color serves both the title divider and the NumberPicker dividers.
            int color = dialog.getContext().getResources().getColor(R.color.custom_holo_light_orange);
            View view = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
            if(view!=null)
                view.setBackgroundColor(color);
            if(Build.VERSION.SDK_INT<21){
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if(btn!=null)
                    btn.setBackgroundResource(R.drawable.btn_custom_holo_alert);
                btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if(btn!=null)
                    btn.setBackgroundResource(R.drawable.btn_custom_holo_alert);
            }

            Class<?> com = null;
            try {
                // This internal id class holds static int fields whose values are the view ids of
                // the picker's hour and minute columns.
                com = Class.forName("com.android.internal.R$id");
            } catch (ClassNotFoundException e1) {
            }
            Field idField = null;
            if(com!=null){
                try {
                    idField = com.getField("hour");
                } catch (NoSuchFieldException e) {
                }
            }
            NumberPicker numberPicker1 = null;
            if(idField!=null){
                try {
                    // getInt(null) reads the static id field. The cast expects a NumberPicker; if
                    // it fails, the ClassCastException reaches the outer catch and the remaining
                    // steps are skipped.
                    numberPicker1 = (NumberPicker) dialog.findViewById(idField.getInt(null));
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
            // The field is reset so a missing minute field is not mistaken for the hour field
            // found above.
            idField = null;
            if(com!=null){
                try {
                    idField = com.getField("minute");
                } catch (NoSuchFieldException e) {
                }
            }
            NumberPicker numberPicker2 = null;
            if(idField!=null){
                try {
                    numberPicker2 = (NumberPicker) dialog.findViewById(idField.getInt(null));
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
            Class<?> numberPickerClass = null;
            Field selectionDividerField = null;
            try {
                numberPickerClass = Class.forName("android.widget.NumberPicker");
            } catch (ClassNotFoundException e) {

            }
            if(numberPickerClass!=null){
                try {
                    // getDeclaredField is needed to reach a private field, and setAccessible below
                    // must run before it can be written.
                    selectionDividerField = numberPickerClass.getDeclaredField("mSelectionDivider");
                } catch (NoSuchFieldException e) {
                    // Do nothing
                }
            }
            if(selectionDividerField!=null){
                // One ColorDrawable instance is written into both pickers.
                ColorDrawable newDivider = new ColorDrawable(color);
                try {
                    selectionDividerField.setAccessible(true);
                    if(numberPicker1!=null)
                        selectionDividerField.set(numberPicker1, newDivider);
                    if(numberPicker2!=null)
                        selectionDividerField.set(numberPicker2, newDivider);
                } catch (IllegalArgumentException e) {

                } catch (Resources.NotFoundException e) {

                } catch (IllegalAccessException e) {

                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a single-choice list from items with checkedItemIndex preselected, and a tap on any
     * row closes the dialog and reports that row. It has no buttons, so a non-cancelable one
     * closes only by a row tap or by a dismissal from outside.
     */
    public static void showSingleChoiceDialog(Context context, int titleResId,
            String[] items, int checkedItemIndex, final boolean isCancelOnTouchOutsideOrBackKey,
            final OnDlgListItemClickListener listener){
    	if(showing)
    		return;
        // Returning here leaves the flag untouched, so a rejected call never blocks later dialogs.
        if(items==null || items.length==0)
            return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        if(titleResId>0)
            builder.setTitle(titleResId);
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            }
        });
        // The dialog closes on the first tap instead of waiting for a confirm button. which is the
        // zero-based row, for example 2 for the third item.
        builder.setSingleChoiceItems(items, checkedItemIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setShowing(false);
            	((AlertDialog)dialog).setOnDismissListener(null);
                dialog.dismiss();
                if(listener!=null)
                    listener.onListItemClick(which);
            }
        });
        // The sequence matches showCommonDialog. Because this dialog has a list view, the
        // restyling on show also sets its divider from API 21 or its selector below 21.
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * Works like the resource-id variant, but the title is a string and is left out when it is
     * null or empty.
     */
    public static void showSingleChoiceDialog(Context context, String titleStr,
            String[] items, int checkedItemIndex, final boolean isCancelOnTouchOutsideOrBackKey,
            final OnDlgListItemClickListener listener){
    	if(showing)
    		return;
        if(items==null || items.length==0)
            return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        if(!TextUtils.isEmpty(titleStr))
            builder.setTitle(titleStr);
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            }
        });
        builder.setSingleChoiceItems(items, checkedItemIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setShowing(false);
            	((AlertDialog)dialog).setOnDismissListener(null);
                dialog.dismiss();
                if(listener!=null)
                    listener.onListItemClick(which);
            }
        });
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * Shows a plain item list without radio buttons, and a tap closes it and reports the row
     * index. It returns early while the flag is set or when items is null or empty.
     */
    public static void showListDialog(Context context, int titleResId,
            String[] items, final boolean isCancelOnTouchOutsideOrBackKey,
            final OnDlgListItemClickListener listener){
    	if(showing)
    		return;
        if(items==null || items.length==0)
            return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        if(titleResId>0)
            builder.setTitle(titleResId);
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            }
        });
        // Same close order as the other row handlers: the flag is cleared, the dismiss hook
        // removed, the dialog dismissed, and then the index is reported.
        builder.setItems(items, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setShowing(false);
            	((AlertDialog)dialog).setOnDismissListener(null);
                dialog.dismiss();
                if(listener!=null)
                    listener.onListItemClick(which);
            }

        });
        // A list dialog has a list view, so the restyling on show also sets its divider or
        // selector.
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * String-title form of showListDialog; a null or empty titleStr leaves the dialog untitled.
     */
    public static void showListDialog(Context context, String titleStr,
            String[] items, final boolean isCancelOnTouchOutsideOrBackKey,
            final OnDlgListItemClickListener listener){
    	if(showing)
    		return;
        if(items==null || items.length==0)
            return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        if(!TextUtils.isEmpty(titleStr))
            builder.setTitle(titleStr);
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setShowing(false);
            	((AlertDialog)dialog).setOnDismissListener(null);
                dialog.dismiss();
                if(listener!=null)
                    listener.onListItemClick(which);
            }

        });
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * Shows a checkbox list whose rows come from the array resource itemResId, with initial states
     * from checkedItems and a single OK button. Since the rows come from a resource, this overload
     * has no empty-array check.
     */
    public static void showMultiChoiceDialog(Context context, int titleResId,
            int itemResId, boolean[] checkedItems, final boolean isCancelOnTouchOutsideOrBackKey,
            final OnDlgMultiChoiceClickListener listener){
    	if(showing)
    		return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        if(titleResId>0)
            builder.setTitle(titleResId);
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            }
        });
        // Each toggle is forwarded as it happens and the dialog stays open. Only its closing, by
        // OK, a cancel or otherwise, clears the showing flag.
        builder.setMultiChoiceItems(itemResId, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(listener!=null)
                    listener.onClick(which, isChecked);
            }
        });
        // OK only closes the dialog and sends no callback, so the caller has to keep the state
        // from the toggles already reported.
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setShowing(false);
            	((AlertDialog)dialog).setOnDismissListener(null);
                dialog.dismiss();
            }
        });
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * String-array form of showMultiChoiceDialog. It returns early for a null or empty items array
     * and leaves the title out when titleStr is null or empty.
     */
    public static void showMultiChoiceDialog(Context context, String titleStr,
            String[] items, boolean[] checkedItems, final boolean isCancelOnTouchOutsideOrBackKey,
            final OnDlgMultiChoiceClickListener listener){
    	if(showing)
    		return;
        if(items==null || items.length==0)
            return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        if(!TextUtils.isEmpty(titleStr))
            builder.setTitle(titleStr);
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            }
        });
        // Toggles are forwarded one by one and the dialog stays open; only the OK button, a cancel
        // or another dismissal closes it.
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(listener!=null)
                    listener.onClick(which, isChecked);
            }
        });
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	setShowing(false);
            	((AlertDialog)dialog).setOnDismissListener(null);
                dialog.dismiss();
            }
        });
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * Shows a date picker that starts at year, monthOfYear and dayOfMonth and forwards the set
     * date to listener. Like the time picker, it ignores the showing flag. maxdate is a time in
     * milliseconds, and a value of 0 or less means no upper bound.
     */
    public static void showDatePickerDialog(Context context, int year, int monthOfYear, int dayOfMonth,
            long maxdate, final OnDlgDatePickerListener listener){
        // Adapts the platform callback to OnDlgDatePickerListener; a null listener drops the date.
        DatePickerDialog.OnDateSetListener listener1 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                if(listener!=null)
                    listener.onDateSeted(view, year, monthOfYear, dayOfMonth);
            }
        };
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        DatePickerDialog dialog;
        if(sdkVersion>=21){
            dialog = new NewDatePickerDialog(context, R.style.custom_material_dialog_date_picker,
                    listener1, year, monthOfYear, dayOfMonth);
        }else{
            if(sdkVersion>=14)
                dialog = new NewDatePickerDialog(context, R.style.custom_holo_dialog_date_picker,
                        listener1, year, monthOfYear, dayOfMonth);
            else
                dialog = new NewDatePickerDialog(context, listener1,
                        year, monthOfYear, dayOfMonth);
        }
        // setMaxDate needs API 11. A maxdate of 0 or less is treated as no limit and is not
        // applied.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            if(maxdate>0)
                dialog.getDatePicker().setMaxDate(maxdate);
        }
        // The DatePickerDialog overload restyles the picker on show, and, as with the time picker,
        // no dismiss hook is set because the flag is not used here.
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((DatePickerDialog)dialog);
                    }
                });
                dialog.show();
            }catch(Exception e){

            }
        }else{
            dialog.show();
        }
    }

    /**
     * Date-picker counterpart of the time-picker restyling, with the same title divider and button
     * handling. It then recolors the selection divider of the month, day and year NumberPickers,
     * and each failed lookup is skipped in the same way.
     */
    public static void changeTitleDividerColor(DatePickerDialog dialog){
        if(dialog==null)
            return;
        try{
            int color = dialog.getContext().getResources().getColor(R.color.custom_holo_light_orange);
            View view = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
            if(view!=null)
                view.setBackgroundColor(color);
            if(Build.VERSION.SDK_INT<21){
                Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if(btn!=null)
                    btn.setBackgroundResource(R.drawable.btn_custom_holo_alert);
                btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if(btn!=null)
                    btn.setBackgroundResource(R.drawable.btn_custom_holo_alert);
            }

            Class<?> com = null;
            try {
                // The month, day and year columns are found by internal ids, and the search runs
                // inside getDatePicker rather than across the whole dialog window.
                com = Class.forName("com.android.internal.R$id");
            } catch (ClassNotFoundException e1) {
            }
            Field idField = null;
            if(com!=null){
                try {
                    idField = com.getField("month");
                } catch (NoSuchFieldException e) {
                }
            }
            NumberPicker numberPicker1 = null;
            if(idField!=null){
                try {
                    numberPicker1 = (NumberPicker) dialog.getDatePicker().findViewById(idField.getInt(null));
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
            idField = null;
            if(com!=null){
                try {
                    idField = com.getField("day");
                } catch (NoSuchFieldException e) {
                }
            }
            NumberPicker numberPicker2 = null;
            if(idField!=null){
                try {
                    numberPicker2 = (NumberPicker) dialog.getDatePicker().findViewById(idField.getInt(null));
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
            // This is the only lookup that prints a stack trace when its field is missing; the
            // other two fail silently.
            idField = null;
            if(com!=null){
                try {
                    idField = com.getField("year");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
            NumberPicker numberPicker3 = null;
            if(idField!=null){
                try {
                    numberPicker3 = (NumberPicker) dialog.getDatePicker().findViewById(idField.getInt(null));
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }

            Class<?> numberPickerClass = null;
            Field selectionDividerField = null;
            try {
                numberPickerClass = Class.forName("android.widget.NumberPicker");
            } catch (ClassNotFoundException e) {

            }
            if(numberPickerClass!=null){
                try {
                    selectionDividerField = numberPickerClass.getDeclaredField("mSelectionDivider");
                } catch (NoSuchFieldException e) {
                    // Do nothing
                }
            }
            // The same drawable instance is written into each of the three pickers that were
            // found; a picker that is null is simply passed over.
            if(selectionDividerField!=null){
                ColorDrawable newDivider = new ColorDrawable(color);
                try {
                    selectionDividerField.setAccessible(true);
                    if(numberPicker1!=null)
                        selectionDividerField.set(numberPicker1, newDivider);
                    if(numberPicker2!=null)
                        selectionDividerField.set(numberPicker2, newDivider);
                    if(numberPicker3!=null)
                        selectionDividerField.set(numberPicker3, newDivider);
                } catch (IllegalArgumentException e) {

                } catch (Resources.NotFoundException e) {

                } catch (IllegalAccessException e) {

                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * String form of showCommonDialog. Title and message are added only when they are not null or
     * empty, and each button only when its label passes the check below.
     */
    public static void showCommonDialog(Context context, String titleStr,
            String msgStr, View view, final boolean isCancelOnTouchOutsideOrBackKey,
            CharSequence okStr, CharSequence cancelStr, final OnDlgClickListener listener){
    	if(showing)
    		return;
        AlertDialog.Builder builder;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= 21){
            builder = new AlertDialog.Builder(context, R.style.custom_material_dialog);
        }else{
            if(sdkVersion>=14)
                builder = new AlertDialog.Builder(context, R.style.custom_holo_dialog_alert);
            else
                builder = new AlertDialog.Builder(context);
        }
        if(!TextUtils.isEmpty(titleStr))
            builder.setTitle(titleStr);
        if(!TextUtils.isEmpty(msgStr)){
            builder.setMessage(msgStr);
        }
        if(view!=null){
            builder.setView(view);
        }
        builder.setCancelable(isCancelOnTouchOutsideOrBackKey);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	setShowing(false);
            }
        });
        // The label must be non-null and not equal to ""; otherwise the positive button is left
        // out, just as with a resource id of 0.
        if(okStr!=null && !okStr.equals("")){
            builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	setShowing(false);
                	((AlertDialog)dialog).setOnDismissListener(null);
                    dialog.dismiss();
                    if(listener!=null)
                        listener.onPositiveClick();
                }
            });
        }else{
            builder.setPositiveButton(null, null);
        }
        if(cancelStr!=null && !cancelStr.equals("")){
            builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	setShowing(false);
                	((AlertDialog)dialog).setOnDismissListener(null);
                    dialog.dismiss();
                    if(listener!=null)
                        listener.onNegativeClick();
                }
            });
        }else{
            builder.setNegativeButton(null, null);
        }
        if(sdkVersion>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            try{
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        changeTitleDividerColor((AlertDialog)dialog);
                    }
                });
                clearShowingOnDismiss(dialog);
                dialog.show();
                setShowing(true);
            }catch(Exception e){

            }
        }else{
            clearShowingOnDismiss(builder.show());
            setShowing(true);
        }
    }

    /**
     * Assigns the flag and returns the value just set; every flag change inside this class goes
     * through here.
     */
    public static boolean setShowing(boolean s) {
    	return showing=s;
    }

    /**
     * Performs the same assignment as setShowing but returns nothing.
     */
    public static void setIsShowing(boolean s) {
    	showing=s;
    }

    /**
     * Clears the flag however the dialog goes away. Button and item handlers remove this before
     * they dismiss, so a dialog opened from the caller's listener keeps its flag.
     */
    private static void clearShowingOnDismiss(AlertDialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setShowing(false);
            }
        });
    }

    /**
     * DatePickerDialog subclass used by showDatePickerDialog; its only change from the platform
     * class is the empty onStop.
     */
    public static class NewDatePickerDialog extends DatePickerDialog{

        public NewDatePickerDialog(Context context, OnDateSetListener listener, int year,
                int monthOfYear, int dayOfMonth) {
            super(context, listener, year, monthOfYear, dayOfMonth);
        }

        public NewDatePickerDialog(Context context, int theme, OnDateSetListener listener,
                int year, int monthOfYear, int dayOfMonth) {
            super(context, theme, listener, year, monthOfYear, dayOfMonth);
        }

        /**
         * Replaces the superclass onStop with an empty body and no super call, so
         * DatePickerDialog's own stop handling never runs for these dialogs.
         */
        @Override
        public void onStop() {
        }
    }

    /**
     * TimePickerDialog subclass that gives every instance the str_babyinfo_birth_time title and,
     * like the date subclass, has an empty onStop.
     */
    public static class NewTimePickerDialog extends TimePickerDialog{

        public NewTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                boolean is24HourView) {
            super(context, listener, hourOfDay, minute, is24HourView);
            // The title is set during construction, and showTimePickerDialog removes it again on
            // API 21 and up.
            setTitle(R.string.str_babyinfo_birth_time);
        }

        public NewTimePickerDialog(Context context, int theme, OnTimeSetListener listener,
                int hourOfDay, int minute, boolean is24HourView) {
            super(context, theme, listener, hourOfDay, minute, is24HourView);
            setTitle(R.string.str_babyinfo_birth_time);
        }

        /**
         * An empty body with no super call, so TimePickerDialog's own stop handling is skipped.
         */
        @Override
        public void onStop() {
        }
    }

}
