/*
 * Offers runs of words taken from a response text as a multi-choice dialog and sends the ticked
 * ones to the target fragment when the positive button is pressed. The caller must pass the text
 * under BUNDLE_RESPONSE_TEXT in the arguments and set a target fragment that implements
 * ThreadWebSearchDialogClickListener. Ticks are tracked in a boolean array shared with the button
 * handler. If no text matches, a placeholder line is shown and can itself be ticked and sent.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utility.U;

public class ThreadWebSearchDialogFragment extends DialogFragment {
	private boolean bolDebug    = false;
	private String strClassName = ThreadWebSearchDialogFragment.class.getSimpleName();
	
	public final static String BUNDLE_RESPONSE_TEXT = "strResponseText";
	
	public ThreadWebSearchDialogFragment(){
		U.log(strClassName, "construct()", bolDebug);
	}
	
	public interface ThreadWebSearchDialogClickListener {
		public void onClickWebSearchDialog(ArrayList<String> arrSearchWords);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// Arguments holding this key are required. A missing bundle or a null string makes this
		// method throw.
		String strResponseText = this.getArguments().getString(BUNDLE_RESPONSE_TEXT);
		
		ArrayList<String> arrAvailableText = new ArrayList<String>();		
		
		// Each maximal run of digits, katakana, Latin letters, kanji in this range, the long-vowel
		// mark, spaces, hyphens or ideographic spaces becomes one item. Hiragana and punctuation
		// split the runs: "abc、テスト" gives "abc" and "テスト". A run may consist of spaces alone.
		Pattern pattern = Pattern.compile("[0-9ァ-ヶa-zA-Z一-龠ー \\-　]+");
		Matcher matcher = pattern.matcher(strResponseText);
		while (matcher.find()){
			arrAvailableText.add(matcher.group(0));
		}
		
		// The placeholder is an ordinary item, so if ticked it is passed on as a search word.
		if (arrAvailableText.size() == 0){
			arrAvailableText.add("利用可能な単語がありません");
		}
		
		final CharSequence[] arrListText = new CharSequence[arrAvailableText.size()];
		for (int i=0; i < arrAvailableText.size(); i++){
			arrListText[i] = arrAvailableText.get(i);
		}
		// Mirrors the dialog's ticks, because setMultiChoiceItems gets null as its initial state
		// and every item starts unchecked.
		final boolean[] arrListChecked = new boolean[arrAvailableText.size()];
		for (int i=0; i < arrListChecked.length; i++){
			arrListChecked[i] = false;
		}			
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Google検索");
		builder.setMultiChoiceItems(arrListText, null, new DialogInterface.OnMultiChoiceClickListener(){
			public void onClick(DialogInterface dialog, int intWhich, boolean bolChecked) {
				arrListChecked[intWhich] = bolChecked;
			}
		});
		builder.setPositiveButton("検索する", new AlertDialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<String> arrSearchWords = createSearchWordList(arrListText, arrListChecked);						
				
				ThreadWebSearchDialogClickListener callback;
				// A null target sends nothing. A target that does not implement the interface
				// fails with a ClassCastException carrying this message.
				try {
					callback = (ThreadWebSearchDialogClickListener) getTargetFragment();
					if (callback != null) callback.onClickWebSearchDialog(arrSearchWords);
				}
				catch (ClassCastException e){
					throw new ClassCastException("Calling fragment must implement interface");
				}					
			}
		});	
		builder.setNegativeButton("キャンセル", new AlertDialog.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		
		return builder.create();
	}
	
	/**
	 * Keeps the items' dialog order. With nothing ticked, it returns an empty list, which is still
	 * passed to the callback.
	 */
	private ArrayList<String> createSearchWordList(CharSequence[] arrListText, boolean[] arrListChecked){
		ArrayList<String> arrWords = new ArrayList<String>();
		
		for (int i=0; i < arrListChecked.length; i++){
			if (arrListChecked[i]){
				arrWords.add(arrListText[i].toString());
			}
		}
		
		return arrWords;		
	}

}
