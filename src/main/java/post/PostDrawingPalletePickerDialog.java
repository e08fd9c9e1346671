/*
 * Shows a fixed palette of twelve colour swatches in three rows of four. It reports the tapped
 * swatch's red, green and blue values to the fragment set as this dialog's target, which must
 * implement PostDrawingPalletePickerDialogClickListener, and then closes. onCreateDialog builds
 * the themed, untitled window the same way as the palette dialog, and setupView fills the rows
 * through setImageView. Each swatch's click listener carries its own PickerItem into
 * onClickPicker.
 */
package post;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class PostDrawingPalletePickerDialog extends DialogFragment {
    private boolean bolDebug = false;
    private String strClassName = PostDrawingPalletePickerDialog.class.getSimpleName();

    /**
     * Holds one swatch's components as plain mutable fields; the values used here run from 0 to
     * 255.
     */
    public class PickerItem {
        public int intRed       = 0;
        public int intGreen     = 0;
        public int intBlue      = 0;

        public PickerItem(int red, int green, int blue) {
            intRed = red;
            intGreen = green;
            intBlue = blue;
        }
    }

    /**
     * Implemented by the fragment that opens the picker; it receives the chosen components once
     * per tap.
     */
    public interface PostDrawingPalletePickerDialogClickListener {
        public void onClickPicker(int red, int green, int blue);
    }

    public PostDrawingPalletePickerDialog() {
        U.log(strClassName, "PostDrawingPalletePickerDialog()", bolDebug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String strThemeKey = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("designTheme", "default");
        View view = getActivity().getLayoutInflater().inflate(R.layout.post_drawing_dialog_pallete_picker, null, false);

        /* LinearLayout利用時に必要な対応 */
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.idPostDrawingPalletePickerDialogLinearLayoutRoot);
        ll.setBackgroundResource(U.getBackgroundThreadContextRscIdByThemeKey(strThemeKey));
        final int intWidth = U.getDisplayWidthPx(getActivity());
        final int intHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        ll.setLayoutParams(new LinearLayout.LayoutParams(intWidth, intHeight));

        setupView(view);

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    private void setupView(View view) {
        // One list is reused for all three rows; clearing it after each row is harmless because
        // every swatch's listener has already captured its own PickerItem.
        ArrayList<PickerItem> arrList = new ArrayList<PickerItem>();
        arrList.add(new PickerItem(0, 0, 0));
        arrList.add(new PickerItem(128, 128, 128));
        arrList.add(new PickerItem(128, 0, 0));
        arrList.add(new PickerItem(240, 224, 214));
        LinearLayout first = (LinearLayout)view.findViewById(R.id.idPostDrawingPalletePickerDialogLinearLayoutFirstLine);
        setImageView(first, arrList);
        arrList.clear();

        LinearLayout second = (LinearLayout)view.findViewById(R.id.idPostDrawingPalletePickerDialogLinearLayoutSecondLine);
        arrList.add(new PickerItem(255, 255, 255));
        arrList.add(new PickerItem(236, 51, 35));
        arrList.add(new PickerItem(248, 153, 29));
        arrList.add(new PickerItem(246, 235, 57));
        setImageView(second, arrList);
        arrList.clear();

        LinearLayout third = (LinearLayout)view.findViewById(R.id.idPostDrawingPalletePickerDialogLinearLayoutThirdLine);
        arrList.add(new PickerItem(100, 173, 59));
        arrList.add(new PickerItem(7, 145, 204));
        arrList.add(new PickerItem(124, 54, 146));
        arrList.add(new PickerItem(241, 158, 194));
        setImageView(third, arrList);
        arrList.clear();
    }

    private void setImageView(LinearLayout view, ArrayList<PickerItem> arrList) {
        for (final PickerItem item : arrList) {
            ImageView imv = new ImageView(getActivity());
            imv.setImageResource(R.drawable.post_drawing_pallete_preview);
            imv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickPicker(item.intRed, item.intGreen, item.intBlue);
                }
            });

            // Each swatch is square, using the result of U.dpi2px for 50 as both sides and for 10
            // as every margin.
            int intLength = U.dpi2px(getActivity(), 50);
            int intMargin = U.dpi2px(getActivity(), 10);
            // A LinearLayout.LayoutParams is a MarginLayoutParams, which is why the cast for
            // setMargins succeeds.
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(intLength, intLength);
            ((ViewGroup.MarginLayoutParams)lp).setMargins(intMargin,
                                                          intMargin,
                                                          intMargin,
                                                          intMargin);
            imv.setLayoutParams(lp);

            view.addView(imv);
            // The preview drawable is tinted with SRC_IN using the colour ColorCalc.getRGB builds
            // from the item's components, so the swatch shows that colour.
            imv.setColorFilter(PostDrawingSurfaceView.ColorCalc.getRGB(item.intRed, item.intGreen, item.intBlue), PorterDuff.Mode.SRC_IN);
        }
    }

    private void onClickPicker(int red, int green, int blue) {
        PostDrawingPalletePickerDialogClickListener callback = null;
        try {
            // A target that doesn't implement the listener is rethrown as a ClassCastException
            // with a clearer message.
            callback = (PostDrawingPalletePickerDialogClickListener)getTargetFragment();
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement interface");
        }

        // With no target fragment set, the tap does nothing and the dialog stays open; otherwise
        // the colour is delivered before the dialog is dismissed.
        if (callback != null) {
            callback.onClickPicker(red, green, blue);
            dismiss();
        }
    }
}
