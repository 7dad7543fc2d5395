/*
 * Supplies single-choice list rows, each a CheckedTextView showing a title and, when there is one,
 * a smaller subtitle beneath it. The row count follows titles alone. getView reuses tagged rows
 * and keeps the last title and subtitle in a ViewHolder, so it rebuilds the text only when either
 * one changes.
 */
package billing.lib;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public final class OptionsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[] titles;
	private String[] subtitles;
	private Context context;

	static final class ViewHolder {
		public String title;
		public String subtitle;
	}

	public OptionsAdapter(Context context, String[] titles, String[] subtitles) {
		this.titles = titles;
		this.subtitles = subtitles;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		return titles.length;
	}

	@Override
	public final Object getItem(int position) {
		return titles[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row;
		ViewHolder holder;

		// Only rows this adapter created carry a ViewHolder tag. An untagged convertView is
		// replaced by a freshly inflated, padded row.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
			row = (CheckedTextView) convertView;
		}
		else {
			row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
			int hPad = ResourceManager.dpToPx(context, 9), vPad = ResourceManager.dpToPx(context, 6);
			row.setPadding(hPad, vPad, hPad, vPad);
			row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			holder = new ViewHolder();
			row.setTag(holder);
		}

		String title = position >= 0 && position < titles.length ? titles[position] : null;
		// Subtitles may be shorter than titles. A missing entry reads as null, and the row then
		// shows the title only.
		String subtitle = position >= 0 && position < subtitles.length ? subtitles[position] : null;

		// A fresh holder's null fields differ from any non-null title, so a new row is rendered on
		// first use.
		if (!TextUtils.equals(title, holder.title) || !TextUtils.equals(subtitle, holder.subtitle)) {
			if (TextUtils.isEmpty(subtitle))
				row.setText(Html.fromHtml(String.format("<font color='#000000'>%s</font>", title)));
			else
				row.setText(Html.fromHtml(String.format("<font color='#000000'>%s</font><br><small><font color='#006010'>%s</small></font>", title, subtitle)));

			holder.title = title;
			holder.subtitle = subtitle;
		}

		return row;
	}
}
