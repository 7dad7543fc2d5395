/*
 * Reformats an editable field into separator-delimited groups as the user types, using the first
 * Group whose accepts check passes. beforeTextChanged records the coming edit: either one
 * separator being deleted (deletePos, deleteBackward) or one character typed at the end
 * (appendSeparator). afterTextChanged acts on that record, then rescans the text to drop misplaced
 * separators and surplus characters and to insert missing separators. The formatting flag makes
 * both callbacks ignore the edits the formatter makes itself.
 */
package billing.lib;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

public final class GroupedTextFormatter implements TextWatcher {
	public static class Group {
		public Group(int[] groupSizes) {
			// The total counts the separators between groups too, so {4, 6, 5} gives 2 + 15 = 17.
			int len = groupSizes.length - 1;
			for (int val : groupSizes) {
				len += val;
			}

			this.groupSizes = groupSizes;
			totalLength = len;
		}

		public Group(int length, int groups) {
			groupSizes = new int[groups];
			totalLength = length * groups + (groups - 1);

			for (int i = 0; i < groups; ++i) {
				groupSizes[i] = length;
			}
		}

		public final int[] groupSizes;
		public final int totalLength;

		public boolean accepts(String value) {
			// Override in order to implement additional validation
			int length = 0;
			for (int i = 0; i < value.length(); ++i) {
				if (Character.isLetterOrDigit(value.charAt(i)))
					++length;
			}
			return isLengthCorrect(length);
		}

		/**
		 * True when that many characters fit the groups, e.g. up to 15 for {4, 6, 5}.
		 */
		public boolean isLengthCorrect(int length) {
			return length <= totalLength - (groupSizes.length - 1);
		}
	}

	private char separator;
	private Group[] groups;
	private boolean formatting = false;
	private boolean appendSeparator;
	private boolean deleteBackward;
	private int deletePos = -1;

	public GroupedTextFormatter(char groupSeparator, Group[] groups) {
		this.groups = groups;
		separator = groupSeparator;
	}

	public GroupedTextFormatter() {
		this('/', new Group[] {
				new Group(2, 2),
		});
	}

	@Override
	public synchronized void afterTextChanged(Editable text) {
		if (formatting)
			return;

		String value = text.toString();
		formatting = true;

		for (Group group : groups) {
			if (!group.accepts(value))
				continue;

			// With the default 2x2 group, typing "1" into an empty field appends '/' to give "1/".
			// The rescan below removes it again because the first group is not yet full.
			if (appendSeparator && text.length() + 1 < group.totalLength) {
				text.append(separator);
			}
			else if (deletePos > 0) {
				// Backspacing the trailing separator of "12/" also deletes the digit before it, so
				// the text goes to "12" and then to "1".
				if (deleteBackward) {
					if (deletePos - 1 < text.length())
						text.delete(deletePos - 1, deletePos);
				}
				else {
					if (deletePos < text.length())
						text.delete(deletePos, deletePos + 1);
				}
			}

			if (text.length() > 0) {
				int gi = 0, ic = 0, len = text.length();
				boolean sep = true;

				for (int i = 0; i < len; ++i) {
					if (text.charAt(i) == separator) {
						// A separator is dropped when it follows the start or another separator,
						// when it falls inside a group, or when it is the last character of a
						// full-length value.
						if (sep || ic % group.groupSizes[gi] != 0 || (len >= group.totalLength && i + 1 == len)) {
							text.delete(i, i + 1);

							--len;
							--i;
							sep = true;
						}
						else {
							if (ic > 0) {
								++gi;
							}

							ic = 0;
							sep = true;

							if (gi >= group.groupSizes.length)
								break;
						}
					}
					else if (i >= group.totalLength) {
						text.delete(i, i + 1);

						--len;
						--i;
					}
					else {
						// When a group is full, a separator is inserted before the next character,
						// so "124" becomes "12/4".
						if (ic > 0 && ic % group.groupSizes[gi] == 0) {
							text.insert(i, Character.toString(separator), 0, 1);

							++len;
							++i;
							++gi;

							ic = 0;

							if (gi >= group.groupSizes.length)
								break;
						}
						else {
							sep = false;
						}

						++ic;
					}
				}
			}

			break;
		}

		formatting = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (formatting)
			return;

		int selectS = Selection.getSelectionStart(s);
		int selectE = Selection.getSelectionEnd(s);

		if (count == 1 && after == 0 && s.length() > 1 && s.charAt(start) == separator && selectS == selectE) {
			deletePos = start;
			deleteBackward = selectS == start + 1;
			appendSeparator = false;

			// Backspace counts as backward only for a trailing separator. Otherwise the character
			// after the separator is the one removed.
			if (deleteBackward && start + 1 < s.length())
				deleteBackward = false;
		}
		else {
			deletePos = -1;
			appendSeparator = after == 1 && start == s.length() && selectS == selectE;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
