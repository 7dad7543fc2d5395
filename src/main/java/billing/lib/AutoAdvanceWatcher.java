/*
 * Moves focus to the next view below once the field reaches maxLength characters, but only if the
 * last edit was one character typed at the end with no selection. isValid returns false here, so
 * only length completes, and after the first completion the watcher does nothing more.
 */
package billing.lib;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;

public class AutoAdvanceWatcher implements TextWatcher
{
	private View view;
	private int maxLength;
	private boolean typing = false;
	private boolean completed = false;
	
	public AutoAdvanceWatcher(View current, int length)
	{
		maxLength = length;
		view = current;
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	public boolean isValid(String text)
	{
		return false;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		if (!completed)
		{			
			int selectS = Selection.getSelectionStart(s);
			int selectE = Selection.getSelectionEnd(s);
			
			// Pasting or editing mid-text leaves typing false, so completion then happens without
			// moving focus.
			typing = (after == 1) && (start == s.length()) && (selectS == selectE);
		}
	}

	@Override
	public void afterTextChanged(Editable le)
	{
		if (!completed)
		{
			if ((le.length() == maxLength) || isValid(le.toString()))
			{
				completed = true;
							
				View next;
				if (typing && (next = view.focusSearch(View.FOCUS_DOWN)) != null)
				{
					next.requestFocus();
				}
			}
		}
	}
}
