/*
 * Lets the user edit the drawing brush. It switches the active brush between a main and a sub
 * brush set, changes that brush's size and red, green and blue values with seek bars, resets both
 * sets, and opens a swatch picker whose choice comes back through onClickPicker. setBrushSet must
 * run before the dialog is created, because building the views reads the active set. Every change
 * is written into the shared BrushSet objects, mirrored to the controls by updateSettingView, and
 * then pushed to the host PostDrawingActivity so its canvas follows.
 */
package post;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.zallatro.futabaviewer.PostDrawingActivity;
import jp.zallatro.futabaviewer.R;

import utility.U;

public class PostDrawingPalleteDialogFragment extends DialogFragment implements PostDrawingPalletePickerDialog.PostDrawingPalletePickerDialogClickListener {
    private boolean bolDebug = false;
    private String strClassName = PostDrawingPalleteDialogFragment.class.getSimpleName();

    private ImageView imvPreview;
    private Button btnBrushSetMain;
    private Button btnBrushSetSub;
    private TextView txvBrushSize;
    private TextView txvBrushColorRed;
    private SeekBar skbBrushColorRed;
    private TextView txvBrushColorGreen;
    private SeekBar skbBrushColorGreen;
    private TextView txvBrushColorBlue;
    private SeekBar skbBrushColorBlue;
    private SeekBar skbBrushSize;

    /**
     * The brush being edited, which every seek bar writes into; after a main, sub or reset click
     * it refers to mBrushSetMain or mBrushSetSub.
     */
    private PostDrawingSurfaceView.BrushSet mBrushSet;
    private PostDrawingSurfaceView.BrushSet mBrushSetMain;
    private PostDrawingSurfaceView.BrushSet mBrushSetSub;

    public PostDrawingPalleteDialogFragment() {
        U.log(strClassName, "PostDrawingPalleteDialogFragment()", bolDebug);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved design theme key, falling back to "default", selects the background resource
        // given to the root layout below.
        String strThemeKey = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("designTheme", "default");
        View view = getActivity().getLayoutInflater().inflate(R.layout.post_drawing_dialog_pallete, null, false);

        /* LinearLayout利用時に必要な対応 */
        LinearLayout ll = (LinearLayout)view.findViewById(R.id.idPostDrawingPalleteDialogLinearLayoutRoot);
        ll.setBackgroundResource(U.getBackgroundThreadContextRscIdByThemeKey(strThemeKey));
        final int intWidth = U.getDisplayWidthPx(getActivity());
        final int intHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        ll.setLayoutParams(new LinearLayout.LayoutParams(intWidth, intHeight));

        // Views must be bound before updateSettingView, which writes into every control; both
        // steps read mBrushSet, so a missing setBrushSet call throws a NullPointerException here.
        setupView(view);
        updateSettingView();

        final Dialog dialog = new Dialog(getActivity());
        // The title feature is requested before setContentView, since window features can't be
        // requested once content is added; the transparent window background leaves the themed
        // layout background as the only visible backdrop.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, such as a rotation, dismisses the palette.
        dismiss();
    }

    /**
     * Must be called before the dialog is shown: use is the active brush, and main and sub are the
     * two switchable sets; the dialog mutates all three objects in place.
     */
    public void setBrushSet(PostDrawingSurfaceView.BrushSet use, PostDrawingSurfaceView.BrushSet main, PostDrawingSurfaceView.BrushSet sub) {
        mBrushSet = use;
        mBrushSetMain = main;
        mBrushSetSub = sub;
    }

    private void setupView(View view) {
        imvPreview = (ImageView)view.findViewById(R.id.idPostDrawingPalleteDialogBrushPreviewImaveView);

        btnBrushSetMain = (Button)view.findViewById(R.id.idPostDrawingPalleteDialogBrushSetMainButton);
        btnBrushSetMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is told first so the canvas uses this set, then the controls are
                // refreshed from it, then the canvas paint is updated.
                mBrushSet = mBrushSetMain;
                updateCanvasViewBrushSet(mBrushSetMain);
                updateSettingView();
                updateCanvasViewPaint();
            }
        });

        btnBrushSetSub = (Button)view.findViewById(R.id.idPostDrawingPalleteDialogBrushSetSubButton);
        btnBrushSetSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBrushSet = mBrushSetSub;
                updateCanvasViewBrushSet(mBrushSetSub);
                updateSettingView();
                updateCanvasViewPaint();
            }
        });

        final ImageButton btnBrushPicker = (ImageButton)view.findViewById(R.id.idPostDrawingPalleteDialogBrushPickerButton);
        btnBrushPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPickerDialog();
            }
        });

        final ImageButton btnBrushReset = (ImageButton)view.findViewById(R.id.idPostDrawingPalleteDialogBrushResetButton);
        btnBrushReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset restores fixed defaults, main (128, 0, 0) at size 6 and sub (240, 224,
                // 214) at size 24, and makes main the active brush; both colours also appear as
                // swatches in the picker's first row.
                mBrushSetMain.setColor(128, 0, 0);
                mBrushSetMain.setSize(6);
                mBrushSetSub.setColor(240, 224, 214);
                mBrushSetSub.setSize(24);
                mBrushSet = mBrushSetMain;
                updateCanvasViewBrushSet(mBrushSetMain);
                updateSettingView();
                updateCanvasViewPaint();
            }
        });

        txvBrushSize = (TextView)view.findViewById(R.id.idPostDrawingPalleteDialogBrushSizeTextView);
        skbBrushSize = (SeekBar)view.findViewById(R.id.idPostDrawingPalleteDialogBrushSizeSeekBar);
        skbBrushSize.setProgress(mBrushSet.getSize());
        skbBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags are acted on; the setProgress calls in updateSettingView report
            // bolFromUser as false, so they don't loop back into another update.
            @Override
            public void onProgressChanged(SeekBar seekBar, int intProgress, boolean bolFromUser) {
                //ツマミをドラッグしたときに呼ばれる
                if (bolFromUser) {
                    // The size passed on is the progress plus one, so progress 0 gives size 1.
                    onChangeBrushSizeSeekBar(intProgress + 1); //Since 0 means 1.
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //ツマミに触れたときに呼ばれる
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //ツマミを離したときに呼ばれる
            }
        });

        txvBrushColorRed = (TextView)view.findViewById(R.id.idPostDrawingPalleteDialogBrushColorRedTextView);
        skbBrushColorRed = (SeekBar)view.findViewById(R.id.idPostDrawingPalleteDialogBrushColorRedSeekBar);
        // Each colour bar's progress drawable is tinted with MULTIPLY so the bar shows which
        // channel it controls.
        skbBrushColorRed.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        skbBrushColorRed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int intProgress, boolean bolFromUser) {
                //ツマミをドラッグしたときに呼ばれる
                if (bolFromUser) {
                    // Any channel change re-reads all three bars, so the colour is rebuilt from
                    // their current values, not just the one that moved.
                    onChangeBrushColorSeekBar();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //ツマミに触れたときに呼ばれる
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //ツマミを離したときに呼ばれる
            }
        });

        txvBrushColorGreen = (TextView)view.findViewById(R.id.idPostDrawingPalleteDialogBrushColorGreenTextView);
        skbBrushColorGreen = (SeekBar)view.findViewById(R.id.idPostDrawingPalleteDialogBrushColorGreenSeekBar);
        skbBrushColorGreen.getProgressDrawable().setColorFilter(0xFF008000, PorterDuff.Mode.MULTIPLY);
        skbBrushColorGreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int intProgress, boolean bolFromUser) {
                //ツマミをドラッグしたときに呼ばれる
                if (bolFromUser) {
                    onChangeBrushColorSeekBar();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //ツマミに触れたときに呼ばれる
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //ツマミを離したときに呼ばれる
            }
        });

        txvBrushColorBlue = (TextView)view.findViewById(R.id.idPostDrawingPalleteDialogBrushColorBlueTextView);
        skbBrushColorBlue = (SeekBar)view.findViewById(R.id.idPostDrawingPalleteDialogBrushColorBlueSeekBar);
        skbBrushColorBlue.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
        skbBrushColorBlue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int intProgress, boolean bolFromUser) {
                //ツマミをドラッグしたときに呼ばれる
                if (bolFromUser) {
                    onChangeBrushColorSeekBar();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //ツマミに触れたときに呼ばれる
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //ツマミを離したときに呼ばれる
            }
        });
    }

    /**
     * intSize arrives already shifted by one from the bar's progress; it is stored in the active
     * set, then the controls and the canvas paint are refreshed in that order.
     */
    private void onChangeBrushSizeSeekBar(int intSize) {
        mBrushSet.setSize(intSize);

        updateSettingView();
        updateCanvasViewPaint();
    }

    private void onChangeBrushColorSeekBar() {
        // The colour comes from the three bars, not from a listener argument, which lets
        // onClickPicker set the bars first and then reuse this method.
        mBrushSet.setColor(skbBrushColorRed.getProgress(), skbBrushColorGreen.getProgress(), skbBrushColorBlue.getProgress());

        updateSettingView();
        updateCanvasViewPaint();
    }

    private void updateSettingView() {
        // SRC_IN tints only the opaque pixels of the preview image with the active colour.
        imvPreview.setColorFilter(mBrushSet.getColor() , PorterDuff.Mode.SRC_IN);
        // Padding shrinks the preview dot for small brushes: sizes 24 and above add no offset,
        // smaller ones add (24 - size) / 2 with integer division. For size 6 the offset is 9 and
        // 21 goes to U.dpi2px; for size 5 it is 19 / 2 = 9 as well.
        int intOffset = (mBrushSet.getSize() >= 24) ? 0 : (24 - mBrushSet.getSize()) / 2;
        int intPadding = U.dpi2px(getActivity(), 12 + intOffset);
        imvPreview.setPadding(intPadding, intPadding, intPadding, intPadding);

        // Both set buttons always show their own set's colour, whichever one is active.
        btnBrushSetMain.setBackgroundColor(mBrushSetMain.getColor());
        btnBrushSetSub.setBackgroundColor(mBrushSetSub.getColor());

        txvBrushSize.setText(String.valueOf(mBrushSet.getSize()));
        // The bar holds size minus one, the inverse of the +1 in its listener, so size 1 sits at
        // progress 0.
        skbBrushSize.setProgress(mBrushSet.getSize() - 1);

        txvBrushColorRed.setText(String.valueOf(mBrushSet.getRed()));
        skbBrushColorRed.setProgress(mBrushSet.getRed());

        txvBrushColorGreen.setText(String.valueOf(mBrushSet.getGreen()));
        skbBrushColorGreen.setProgress(mBrushSet.getGreen());

        txvBrushColorBlue.setText(String.valueOf(mBrushSet.getBlue()));
        skbBrushColorBlue.setProgress(mBrushSet.getBlue());
    }

    private void updateCanvasViewBrushSet(PostDrawingSurfaceView.BrushSet set) {
        try {
            // If the host isn't a PostDrawingActivity the cast fails, the trace is printed and the
            // canvas is not updated, while the dialog's own controls still change.
            PostDrawingActivity activity = (PostDrawingActivity)getActivity();
            activity.updateCanvasViewBrushSet(set);
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void updateCanvasViewPaint() {
        try {
            PostDrawingActivity activity = (PostDrawingActivity)getActivity();
            activity.updateCanvasViewPaint();
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void createPickerDialog() {
        DialogFragment dialog = new PostDrawingPalletePickerDialog();
        //PostDrawingPalletePickerDialogClickListenerコールバック用
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), PostDrawingPalletePickerDialog.class.getSimpleName());
    }

    @Override
    public void onClickPicker(int red, int green, int blue) {
        // These setProgress calls are not from the user, so the bar listeners ignore them;
        // onChangeBrushColorSeekBar is called explicitly to copy the new values into the active
        // brush and push them to the canvas.
        skbBrushColorRed.setProgress(red);
        skbBrushColorGreen.setProgress(green);
        skbBrushColorBlue.setProgress(blue);
        onChangeBrushColorSeekBar();
    }
}
