/*
 * Builds the billing screens' dialogs and their styled widgets entirely in code, from drawables
 * and strings looked up by name through ResourceManager. Each dialog method starts from
 * createBaseDialog, which gives a window with no title, no dimming and an inset bordered
 * background. It then assembles a view tree from the button and field builders further down and
 * sets that tree as the window content. The instance keeps the Context and a large-screen flag
 * that adds 2 to every scaled text size, and it holds three feature values from setFeature that
 * createButtonsDialog and createPayDialog read while they run. Buttons get fixed ids such as 4, 5
 * and 6, and one click listener is usually shared by all of them, so the ids are what tell them
 * apart.
 */
package billing.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Keeps no per-dialog state; its only fields are the Context, the size flag and the three feature
 * values. Each call builds fresh views and drawables, so one instance can produce any number of
 * dialogs.
 */
public final class DialogFactory {
	/**
	 * Row indices into the state arrays given to ColorStateList. Focused comes first, pressed
	 * second and the empty normal set last, because ColorStateList uses the first row that matches
	 * and an empty row matches every state.
	 */
	private static final int STATES_NUM = 3;
	private static final int STATE_FOCUSED = 0;
	private static final int STATE_PRESSED = 1;
	private static final int STATE_NORMAL = 2;

	/**
	 * Spacing in dp, always converted through toPx: 12 for dialog margins and padding, and 11 and
	 * 10 for the vertical and horizontal button padding.
	 */
	private static final int yDialogMargin = 12;
	private static final int buttonYPadd = 11;
	private static final int buttonXPadd = 10;

	/**
	 * Set once in the constructor and used for every view, drawable, resource lookup and dp
	 * conversion.
	 */
	private Context context;
	/**
	 * Computed once in the constructor. A later configuration change does not update it, so
	 * dialogs built afterwards keep the text sizes picked at construction.
	 */
	private boolean largeScreen;

	/**
	 * Written only by setFeature. footerText and altButtonText are read by createPayDialog and
	 * reverseButtonOrder by createButtonsDialog, each time those methods run, so a feature must be
	 * set before the dialog is built.
	 */
	private String footerText = null;
	private boolean reverseButtonOrder = false;
	private String altButtonText = null;

	/**
	 * Reads the screen layout from the Context's resources right away, so a null Context fails
	 * here rather than later.
	 */
	public DialogFactory(Context context) {
		String manufacturer = System.getProperty("ro.nook.manufacturer");
		String androidBrand = Build.BRAND;
		this.context = context;
		// The flag is set by an xlarge screen layout, or by Build.BRAND or the system property
		// matching the checked value, ignoring case. A null brand or property counts as no match.
		this.largeScreen =(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
				|| (androidBrand != null && androidBrand.equalsIgnoreCase("nook"))
				|| (manufacturer != null && manufacturer.equalsIgnoreCase("nook"));
	}

	/**
	 * dpToPx truncates, so a result of 16.5 becomes 16px.
	 */
	private int toPx(int dp) {
		// Every dimension in this class passes through here, so the truncation noted above applies
		// to all padding, margins and sizes.
		return ResourceManager.dpToPx(context, dp);
	}

	/**
	 * Adds 2 to a text size on large screens only. For example, body text at 14 becomes 16 and
	 * titles at 18 become 20. TextView.setTextSize(float) reads the value as sp.
	 */
	private float scaleForScreen(float fontSize) {
		return largeScreen ? fontSize + 2 : fontSize;
	}

	public boolean isLargeScreen() {
		return largeScreen;
	}

	/**
	 * Matches the name against three fixed strings, ignoring case. Any other name is ignored
	 * without error. Dialogs already built are not changed; only later create calls see the new
	 * value.
	 */
	public void setFeature(String name, String value) 
	{
		if("DialogFactory.FEATURE_FOOTER_TEXT".equalsIgnoreCase(name))
		{
			footerText = value;	
		}else if("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equalsIgnoreCase(name))
		{
			// Boolean.parseBoolean gives true only for "true" in any case. A null, "yes" or "1"
			// all give false and turn the reversed order off.
			reverseButtonOrder = Boolean.parseBoolean(value);
		}else if("DialogFactory.FEATURE_ALT_BUTTON_TEXT".equalsIgnoreCase(name))
		{
			altButtonText = value;
		}
		
	}
	
	/**
	 * Creates a standard dialog base including styling.
	 */
	public Dialog createBaseDialog() 
	{
		// Only creates and styles the window. Every caller sets its own content afterwards, and
		// that order is required by the requestFeature call below.
		Dialog dialog = new Dialog(context);

		// Setup dialog styling
        GradientDrawable windowBgDrawable = new GradientDrawable(Orientation.TOP_BOTTOM,new int[] {0xEE424242,0xEE424242});
        // Both gradient stops use the same color, so the result is a flat fill with square corners
        // and a 1px outline.
        windowBgDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        windowBgDrawable.setDither(false);
        windowBgDrawable.setCornerRadius(0);
        windowBgDrawable.setStroke(1, 0xFFAAAAAA);
		
		Window dialogWindow = dialog.getWindow();
		// The InsetDrawable leaves 12dp of transparent space on each side of the bordered fill, so
		// the visible panel sits inside the window's bounds.
		dialogWindow.setBackgroundDrawable(new InsetDrawable(windowBgDrawable, toPx(12)));
		// Android only accepts requestFeature before content is added to the window; calling it
		// after setContentView throws. That is why this method runs before any caller sets
		// content.
		dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
		// Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog at full brightness.
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dialog;
	}

	/**
	 * Creates a message dialog with an optional HTML header, the given content and
	 * up to three buttons next to a "powered" image.
	 * @param message HTML formatted header text (null for no header)
	 * @param names Button texts: primary, secondary, third (null for a button to be left out)
	 * @param content Content to display
	 * @return The message dialog with all of the content
	 */
	public Dialog createMessageDialog(String message, String[] names, View content) {
		// names must hold at least three entries, or reading names[2] throws
		// ArrayIndexOutOfBoundsException. content must be non-null and not yet attached to a
		// parent, because it is added to this dialog's layout.
		Dialog dialog = createBaseDialog();

		// Setup dialog content
		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		
		//html header
		if (message != null)
		{
			TextView view = new TextView(context);
			// The header is parsed as HTML, so tags in message format the text; plain text shows
			// unchanged.
			view.setText(Html.fromHtml(message));
			view.setTextColor(Color.WHITE);
			view.setTextSize(scaleForScreen(14));
			view.setBackgroundColor(0xFF252525);
			view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			view.setPadding(toPx(12), toPx(10), toPx(12), toPx(8));
			dialogLayout.addView(view);
		}
		
        // create the button holding LinearLayout
        LinearLayout dialogLatButtons = new LinearLayout(context);
        dialogLatButtons.setOrientation(LinearLayout.HORIZONTAL);
        // The 93dp left padding keeps the buttons to the right of the image that is laid over the
        // left side of the same FrameLayout below.
        dialogLatButtons.setPadding(toPx(93), toPx(0), toPx(24), toPx(9));
        dialogLatButtons.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,0));
        // The weights are 0.25 for the first button and 0.2 for each of the others, against a sum
        // of 1. With all three shown they take 0.65 of the spare width and 0.35 stays empty; with
        // only the first shown, 0.75 stays empty and the centre gravity places the button.
        dialogLatButtons.setWeightSum(1);
        dialogLatButtons.setGravity(Gravity.CENTER);

        // create powered image
        ImageView poweredImage = new ImageView(context);
        LinearLayout.LayoutParams poweredLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f);
        Drawable powered = ResourceManager.getDrawable(context, "powered");
        poweredImage.setPadding(toPx(13), toPx(9), toPx(9), toPx(9));
        poweredImage.setImageDrawable(powered);
        poweredImage.setLayoutParams(poweredLayout);

		LinearLayout.LayoutParams buttonLayparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);
		// This one params object is shared by the second and third buttons, so any later change to
		// it moves both. The first button has its own params, with no margin.
		buttonLayparams.setMargins(toPx(9), 0, 0, 0);

		LinearLayout.LayoutParams firstButtonLayParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.25f);
		
		// primary button
		Button button1 = createPrimaryButton();
		button1.setLayoutParams(firstButtonLayParams);
		button1.setId(4);
		// All three buttons leave this method with no click listener. Their ids 4, 6 and 5 are
		// what set them apart for whoever wires them up.
		button1.setOnClickListener(null);
		// Each button is built and configured even when its name is null; only the add is skipped,
		// so a null entry leaves no gap in the row.
		if (names[0] != null) {
			button1.setText(names[0]);
			dialogLatButtons.addView(button1);
		}

		// secondary button
		Button button2 = createOutlinedButton();
		button2.setLayoutParams(buttonLayparams);
		button2.setId(6);
		button2.setOnClickListener(null);
		if (names[1] != null) {
			button2.setText(names[1]);
			dialogLatButtons.addView(button2);
		}

		// link button
		Button link = createOutlinedButton();
		link.setLayoutParams(buttonLayparams);
		link.setId(5);
		link.setOnClickListener(null);
		if (names[2] != null) {
			link.setText(names[2]);
			dialogLatButtons.addView(link);
		}

		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		contentParams.setMargins(toPx(9), toPx(9), toPx(9), toPx(9));
		// Weight 1 in the vertical layout gives the content all the height left after the header
		// and the button row.
		content.setLayoutParams(contentParams);

		// buttons with the powered image laid over them on the left
		FrameLayout rootFrame = new FrameLayout(context);
		rootFrame.addView(dialogLatButtons);
		rootFrame.addView(poweredImage, new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

		dialogLayout.addView(content);
		dialogLayout.addView(rootFrame);

		dialogLayout.setId(9);
		dialogLayout.setPadding(1, 1, 1, 1);
		dialog.setContentView(dialogLayout);
		return dialog;
	}

	/**
	 * Utility function to create a Dialog just containing a progress spinner and a message.
	 * @param Message message to display to user next to the spinner.
	 * @return The created dialog
	 */
	public Dialog createProgressDialog(String message)
	{
		Dialog progressDialog =  createBaseDialog();
		// The 12dp padding serves both as the gap between spinner and text and as the row's
		// padding on all four sides.
		int padding = this.toPx(yDialogMargin);
		
		TextView messageView = new TextView(context);
		// assign status id to modify text later.
		messageView.setId(1);
		messageView.setText(message);
		
		messageView.setTextSize(scaleForScreen(14));
		messageView.setTextColor(Color.WHITE);
		messageView.setPadding(padding, 0, 0, 0);

		ProgressBar progressBar = new ProgressBar(context);
		// Indeterminate, so the bar animates without a value; this dialog has no way to report
		// progress.
		progressBar.setIndeterminate(true);
		
		LinearLayout internalLayout = new LinearLayout(context);
		internalLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The spinner is fixed at 48 by 48dp, and the message takes the rest of the row's width.
		internalLayout.addView(progressBar, this.toPx(48), this.toPx(48));
		internalLayout.addView(messageView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		internalLayout.setGravity(Gravity.CENTER_VERTICAL);
		internalLayout.setPadding(padding, padding, padding, padding);
		// The 250dp minimum stops a short message from shrinking the dialog down to the spinner's
		// size.
		internalLayout.setMinimumWidth(toPx(250));

		// Uses addContentView rather than setContentView; because createBaseDialog already ran
		// requestFeature, adding content here is allowed.
		progressDialog.addContentView(internalLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return progressDialog;
	}

	public Dialog createButtonsDialog(String[] titles, View content,
			OnClickListener clickListener) 
	{
		// titles must have three entries, and a null entry leaves that button out. The one
		// clickListener goes to all three buttons, which it can tell apart by ids 4, 6 and 5.
		// content must be non-null and have no parent yet.
		Dialog resultDialog = createBaseDialog();
		
		LinearLayout dialogLayout = new LinearLayout(context);
		// Setup dialog content
		dialogLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		// add button container
		LinearLayout buttonContainer = new LinearLayout(context);
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		int btnPadding = toPx(12);
		buttonContainer.setPadding(btnPadding,toPx(9),btnPadding,toPx(14));
		buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
		// Each button has weight 0.3333 against a sum of 1, so three buttons split the row almost
		// evenly, and a single button gets about a third of the spare width, centred. For example,
		// createOkDialog passes only a middle title, which yields one outlined button with id 6.
		buttonContainer.setWeightSum(1);
		buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);

		// set buttons
		LinearLayout.LayoutParams buttonLayparams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
		// This margin sits only on the left of the second and third buttons, which share this
		// params object. The primary button's params carry no margin.
		buttonLayparams.setMargins(toPx(9), 0, 0, 0);
		
		LinearLayout.LayoutParams firstButtonLayParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
		
		// primary button
		Button button1 = createPrimaryButton();
		button1.setLayoutParams(firstButtonLayParams);
		button1.setId(4);
		button1.setOnClickListener(clickListener);
		if (titles[0] != null) {
			button1.setText(titles[0]);
			buttonContainer.addView(button1);
		}
		// secondary button
		Button button2 = createOutlinedButton();
		button2.setLayoutParams(buttonLayparams);
		button2.setId(6);
		button2.setOnClickListener(clickListener);
		if (titles[1] != null) {
			button2.setText(titles[1]);
			buttonContainer.addView(button2);
		}
		// link button
		Button button3 = createOutlinedButton();
		button3.setLayoutParams(buttonLayparams);
		button3.setId(5);
		button3.setOnClickListener(clickListener);
		if (titles[2] != null) {
			button3.setText(titles[2]);
			buttonContainer.addView(button3);
		}
		
		// re-add the buttons in reverse order if requested
		if( reverseButtonOrder ) 
		{
			// The row must be emptied first: adding a view that already has a parent throws
			// IllegalStateException.
			buttonContainer.removeAllViews();
			LinearLayout.LayoutParams reverseButtonLayParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);

			// Because the second and third buttons share this object, both now get 9dp on each
			// side, while the primary button keeps no margins.
			buttonLayparams.setMargins(toPx(9), 0, toPx(9), 0);
			if (titles[2] != null) 
			{
				buttonContainer.setLayoutParams(reverseButtonLayParams);
				buttonContainer.addView(button3);
			}
			if (titles[1] != null) 
			{
				buttonContainer.setLayoutParams(reverseButtonLayParams);
				buttonContainer.addView(button2);
			}
			if (titles[0] != null) 
			{
				buttonContainer.setLayoutParams(reverseButtonLayParams);
				buttonContainer.addView(button1);
			}
			
			// Resets the row to the same orientation, padding, full-width zero-weight params,
			// weight sum and gravity as the normal path, after the per-button calls above.
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
			buttonContainer.setPadding(toPx(12),toPx(9),toPx(12),toPx(14));
			buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
			buttonContainer.setWeightSum(1);
			buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		// A 12dp margin on all sides; weight 1 lets the content take the spare height above the
		// button row.
		int margin = toPx(12);
		contentParams.setMargins(margin, margin, margin, margin);
		content.setLayoutParams(contentParams);

		// add content and button container to layout
		dialogLayout.addView(content);
		dialogLayout.addView(buttonContainer);

		// Gives the root the id 9, the same one the other button dialogs use for their roots.
		dialogLayout.setId(9);

		// add padding to avoid container overlapping dialog border
		dialogLayout.setPadding(1, 1, 1, 1);
		resultDialog.setContentView(dialogLayout);

		return resultDialog;
	}

	/**
	 * Creates a generic styled dialog with an input field.
	 * @param title Title text
	 * @param label Optional label below the title (null to hide)
	 * @param value Value if available (null to not set)
	 * @param hint Hint of the input field
	 * @param type input type (like textInputs)
	 * @param okText Text for the Okay button
	 * @param altText Optional text for the alternative button (null for no button)
	 * @param cancelText Optional text for the cancel button (null for no button)
	 * @param clickListener Listener for the buttons
	 * @return Ready to use dialog
	 */
	public Dialog createInputDialog(String title, String label, String value, String hint, int type, String okText, String altText, String cancelText, OnClickListener clickListener)
	{
		Dialog dialog = createBaseDialog();
		// The views are chained by id in a RelativeLayout: title (1), then the label (9) below it,
		// the input (12) below the label, and OK (4) below the input on the right. An optional
		// cancel button (5) goes to OK's left, and an optional lock image and alternative button
		// (6) share OK's row. setDialogContent then wraps the tree in a scroll view capped at
		// 560dp wide.
		RelativeLayout content = new RelativeLayout(context);
		LinearLayout.LayoutParams contentLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1);
		contentLayout.setMargins(toPx(yDialogMargin), toPx(yDialogMargin), toPx(yDialogMargin), toPx(10));
		content.setLayoutParams(contentLayout);

		// create the header.
		TextView headerTextView = createTitleView(false);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams.setMargins(0, toPx(4), 0,0);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		headerTextView.setLayoutParams(headerParams);
		// These ids only need to be unique within this RelativeLayout, because its rules resolve
		// them among its own children. Reusing 1 and 9 in other dialogs does not clash.
		headerTextView.setId(1);
		headerTextView.setText(title);
		// add header to layout
		content.addView(headerTextView);
		
		TextView labelView = createLinkTextView();
		RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		labelLayout.setMargins(0, toPx(4), 0, 0);
		// When the label is GONE, RelativeLayout follows the label's own BELOW rule instead, so
		// the input then sits directly under the title.
		labelLayout.addRule(RelativeLayout.BELOW, 1);
		labelLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		labelLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		labelView.setLayoutParams(labelLayout);
		labelView.setId(9);
		if( label != null)
			labelView.setText(label);
		else
			labelView.setVisibility(View.GONE);
		content.addView(labelView);
		
		// create the input.
		EditText editText = createEditTextField();
		RelativeLayout.LayoutParams editLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editLayout.setMargins(0, toPx(10), 0,0);
		editLayout.addRule(RelativeLayout.BELOW, 9);
		editLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		editLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		editText.setHint(hint);
		editText.setId(12);
		editText.setLayoutParams(editLayout);
		editText.setSingleLine(true);
		// type goes straight to setInputType, and the same value also decides whether the lock
		// icon is shown below.
		editText.setInputType(type);
		if( value != null)
			editText.setText(value);
		// add input to layout
		content.addView(editText);
		
		// create the "Okay" button
		Button positive = createPrimaryButton();
		RelativeLayout.LayoutParams positiveLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		positiveLayout.setMargins(0, toPx(20), 0,0);
		positiveLayout.addRule(RelativeLayout.BELOW, 12);
		positiveLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		positive.setLayoutParams(positiveLayout);
		positive.setOnClickListener(clickListener);
		positive.setId(4);
		// The OK button is always added; when okText is null it shows no text.
		positive.setText(okText);
		// add positive to layout
		content.addView(positive);

		if (cancelText != null)
		{
			// create the "Cancel" button
			Button negative = createOutlinedButton();
			RelativeLayout.LayoutParams negativeLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			negativeLayout.setMargins(0, toPx(20), toPx(10),0);
			// LEFT_OF 4 places cancel just left of OK, on the same row below the input, with a
			// 10dp gap from its right margin.
			negativeLayout.addRule(RelativeLayout.LEFT_OF, 4);
			negativeLayout.addRule(RelativeLayout.BELOW, 12);
			negative.setLayoutParams(negativeLayout);
			negative.setOnClickListener(clickListener);
			negative.setId(5);
			negative.setText(cancelText);
			// add negative to layout
			content.addView(negative);
		}
		
		// show a lock icon for number and password inputs
		int refId = -1;
		// Shows the lock only when type is exactly TYPE_CLASS_NUMBER or has the
		// TYPE_TEXT_VARIATION_PASSWORD bit set. For example, text password 0x81 masked with 0x80
		// gives 0x80, so the lock shows; number password 0x12 is neither exactly 0x2 nor has bit
		// 0x80, so it does not.
		if(type == InputType.TYPE_CLASS_NUMBER || (type & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD)	
		{
			Drawable d = ResourceManager.getDrawable(context, "secure");
			
			// If the secure drawable cannot be found, nothing is added and refId stays -1, so the
			// alternative button falls back to the left edge.
			if( d != null)
			{
				refId = 546;
			    RelativeLayout relativeLayout = new RelativeLayout(context);
				// The height of 1 does not last: ALIGN_TOP and ALIGN_BOTTOM to the OK button (4)
				// bind both vertical edges, so the box spans the button's height and the 15 by
				// 20dp image is centred against it.
				RelativeLayout.LayoutParams relativeLayoutRoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
			    relativeLayoutRoot.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    relativeLayoutRoot.addRule(RelativeLayout.ALIGN_TOP,4);
			    relativeLayoutRoot.addRule(RelativeLayout.ALIGN_BOTTOM,4);
			    relativeLayoutRoot.setMargins(toPx(5), 0, toPx(6), 0);
			    relativeLayout.setLayoutParams(relativeLayoutRoot);
			    relativeLayout.setId(546);
				
			    ImageView imageView = new ImageView(context);
			    RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(toPx(15),toPx(20));
			    imageLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    imageLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			    imageView.setId(547);
			    imageView.setLayoutParams(imageLayout);
			    imageView.setImageDrawable(d);
			    imageView.setAdjustViewBounds(true);
			    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			    relativeLayout.addView(imageView);
		    	content.addView(relativeLayout);
			}
		}
		
	    if(altText != null)
	    {// create the alternative button
			// Starts from the plain text-button style, then sets the text, listener and id 6.
			Button alt = createTextButton(null,null);
			RelativeLayout.LayoutParams infoLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			infoLayout.setMargins(0, toPx(12), 0,0);
			// ALIGN_BASELINE lines its text up with OK's text. It goes right of the lock box (546)
			// when the lock was added, and otherwise to the left edge.
			infoLayout.addRule(RelativeLayout.ALIGN_BASELINE,4);
			if(refId != -1)
				infoLayout.addRule(RelativeLayout.RIGHT_OF,546);
			else
				infoLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			alt.setLayoutParams(infoLayout);
			alt.setBackgroundColor(Color.TRANSPARENT);
			alt.setText(altText);
			alt.setTextColor(0xFF7BDE39);
			alt.setOnClickListener(clickListener);
			alt.setId(6);
			alt.setTextSize(scaleForScreen(14));
			alt.setSingleLine(false);
			alt.setShadowLayer(1, 0, 1, Color.TRANSPARENT);
			// add alternative to layout
			content.addView(alt);
	    }

		// assign the content to the dialog.
		setDialogContent(dialog, false, content);
		return dialog;
	}	
		
	/**
	 * Creates a pay dialog to confirm a payment.
	 * @param priceText Optional header text (null for no header)
	 * @param icon An icon to be displayed
	 * @param clickListener Listener for the buttons
	 * @return Ready to use dialog
	 */
	public Dialog createPayDialog(String priceText, Drawable icon, OnClickListener clickListener)
	{
		// create the layout holding all dialog content.
		RelativeLayout content = new RelativeLayout(context);
		// The chain runs from top to bottom: operator (7), icon (10), price text (8) to the icon's
		// right, phone text (1) under it, and the accept frame (103). After that come the wrapper
		// (1337), divider (101), footer (102), and finally help (6), alternative payment (11) and
		// the image on one row.
		LinearLayout.LayoutParams contentLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1);
		contentLayout.setMargins(toPx(yDialogMargin), toPx(yDialogMargin), toPx(yDialogMargin), toPx(10));
		content.setLayoutParams(contentLayout);
		
		// create the operator spinner
		Button operator = buildDropdownButton();
		RelativeLayout.LayoutParams operatorLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		operatorLayout.bottomMargin = toPx(10);
		operatorLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		operatorLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		operatorLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		operator.setLayoutParams(operatorLayout);
		operator.setId(7);
		operator.setContentDescription("cd_spinner");
		// Starts GONE. The icon's BELOW 7 rule has nothing to follow, because this button has no
		// BELOW rule of its own, so the icon then sits at the top.
		operator.setVisibility(View.GONE);
		operator.setOnClickListener(clickListener);

		// create the icon
		ImageView buyDialogIcon = new ImageView(context);
		RelativeLayout.LayoutParams iconLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconLayout.addRule(RelativeLayout.BELOW, 7);
		iconLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buyDialogIcon.setId(10);
		buyDialogIcon.setContentDescription("cd_icon");
		iconLayout.setMargins(0, toPx(2), toPx(12), 0);
		buyDialogIcon.setLayoutParams(iconLayout);
		buyDialogIcon.setImageDrawable(icon);

		// create the pay text view
		TextView buyText = new TextView(context);
		RelativeLayout.LayoutParams buyTextLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buyTextLayout.addRule(RelativeLayout.ALIGN_TOP, 10);
		buyTextLayout.addRule(RelativeLayout.RIGHT_OF, 10);
		// The negative 4dp top margin lifts the price text slightly above the icon's top edge.
		buyTextLayout.setMargins(0, toPx(-4), 0, 0);
		buyText.setLayoutParams(buyTextLayout);
		buyText.setId(8);
		buyText.setContentDescription("cd_pay_text");
		buyText.setTextSize(scaleForScreen(18));
		buyText.setTypeface(Typeface.DEFAULT_BOLD);
		buyText.setTextColor(Color.WHITE);
		// Looks the text up by key with an empty argument array; the other labels in this dialog
		// are fetched the same way.
		buyText.setText(ResourceManager.getString(context,"pay", new String[0]));
		
		// create the "phone bill" text view
		TextView phoneText = new TextView(context);
		RelativeLayout.LayoutParams phoneTextLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		phoneTextLayout.addRule(RelativeLayout.BELOW, 8);
		phoneTextLayout.addRule(RelativeLayout.ALIGN_LEFT, 8);
		phoneText.setLayoutParams(phoneTextLayout);
		phoneText.setId(1);
		phoneText.setContentDescription("cd_phone_bill_text");
		phoneText.setText(ResourceManager.getString(context,"phone_bill", new String[0]));
		phoneText.setTextSize(scaleForScreen(12));
		phoneText.setTextColor(0xFFAAAAAA);

		FrameLayout innerLayout = new FrameLayout(context);
		RelativeLayout.LayoutParams buttonContainerLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonContainerLayout.addRule(RelativeLayout.BELOW, 1);
		buttonContainerLayout.addRule(RelativeLayout.ALIGN_LEFT, 1);
		// Aligning both edges to the phone text (1) makes this frame exactly as wide as that text.
		// The accept button sits at the frame's left inside it.
		buttonContainerLayout.addRule(RelativeLayout.ALIGN_RIGHT, 1);
		buttonContainerLayout.setMargins(0,toPx(12),0,toPx(12));
		innerLayout.setId(103);
		innerLayout.setLayoutParams(buttonContainerLayout);
		// create the "proceed" button
		Button accept = createPrimaryButton();
		int yPadd = toPx(10);
		int xPadd = toPx(16);
		// This 16 by 10dp padding replaces the padding createPrimaryButton set.
		accept.setPadding(xPadd,yPadd,xPadd,yPadd);
		accept.setId(4);
		accept.setContentDescription("cd_accept_button");
		accept.setOnClickListener(clickListener);
		accept.setText(ResourceManager.getString(context,"accept_and_buy", new String[0]));
		innerLayout.addView(accept, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT));

        LinearLayout wrapperView = new LinearLayout(context);
        RelativeLayout.LayoutParams wrapperLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        wrapperLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        wrapperLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        wrapperLayout.addRule(RelativeLayout.BELOW, 103);
        wrapperView.setLayoutParams(wrapperLayout);
        // The divider is placed BELOW this id, so the wrapper's height moves everything beneath
        // it.
        wrapperView.setId(1337);
        wrapperView.setContentDescription("wrapperView");
		
        //create Layout of WrapperView
        LinearLayout wrapperUi = new LinearLayout(context);
        wrapperUi.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        wrapperUi.setContentDescription("wrapperUiElements");
        
        //deli
        ImageView wrapDeli = new ImageView(context);
        // A 1px-high full-width line that separates the wrapper's text from what is above it.
        wrapDeli.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        wrapDeli.setId(1338);
        wrapDeli.setContentDescription("WrapperDeli");
        wrapDeli.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
        
        //text and go button
        RelativeLayout goRel = new RelativeLayout(context);
        goRel.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        //TextView
        TextView wrapContinueText = new TextView(context);
        wrapContinueText.setLayoutParams(new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        wrapContinueText.setId(1339);
        wrapContinueText.setTextSize(scaleForScreen(14));
        wrapContinueText.setTextColor(Color.WHITE);
        wrapContinueText.setSingleLine(false);
        // Read from a private preferences file each time the dialog is built. A missing key gives
        // an empty name or a count of 0.
        SharedPreferences prefs = context.getSharedPreferences("mp.wrapped.prefs", Context.MODE_PRIVATE);
        String appName = prefs.getString("mp.wrapped.appName", "");
        int consumeCount = prefs.getInt("mp.wrapped.count",0);
        // The resource string is used as a format pattern, with the name and count as its first
        // and second arguments. String.format throws if the pattern's specifiers cannot take a
        // String and an int in that order.
        wrapContinueText.setText(String.format(ResourceManager.getString(context, "wrap_continue", new String[0]), appName, consumeCount));
        goRel.addView(wrapContinueText);
        
        //button
        Button wrapGoBtn = new Button(context);
        int wrapCorners = toPx(3);
        GradientDrawable wrapNormalBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
                0xFFD1C9C9,
                0xFF949292
        });
        wrapNormalBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        wrapNormalBg.setDither(true);
        wrapNormalBg.setCornerRadius(wrapCorners);
        wrapNormalBg.setStroke(1, 0xFF949292);

        GradientDrawable wrapFocusedBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
                0xFFD1C9C9,
                0xFF949292
        });
        wrapFocusedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        wrapFocusedBg.setDither(true);
        wrapFocusedBg.setCornerRadius(wrapCorners);
        wrapFocusedBg.setStroke(1, 0xFF949292);

        GradientDrawable wrapPressedBg = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {
                0xFFD1C9C9,
                0xFF949292
        });
        wrapPressedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        wrapPressedBg.setDither(true);
        wrapPressedBg.setCornerRadius(wrapCorners);
        wrapPressedBg.setStroke(1, 0xFF949292);

        // StateListDrawable uses the first state set that matches, so the empty set must come
        // last. A button that is both focused and pressed shows the focused drawable.
        StateListDrawable wrapBackground = new StateListDrawable();
        wrapBackground.addState(new int[] { android.R.attr.state_focused }, wrapFocusedBg);
        wrapBackground.addState(new int[] { android.R.attr.state_pressed }, wrapPressedBg);
        wrapBackground.addState(new int[] {}, wrapNormalBg);
        wrapGoBtn.setBackgroundDrawable(wrapBackground);

        int[][] wrapStates = new int[STATES_NUM][];
        wrapStates[STATE_FOCUSED] = new int[] { android.R.attr.state_focused };
        wrapStates[STATE_PRESSED] = new int[] { android.R.attr.state_pressed };
        wrapStates[STATE_NORMAL] = new int[] {};
        wrapGoBtn.setTextColor(new ColorStateList(wrapStates, new int[] {
                Color.WHITE,
                Color.WHITE,
                Color.WHITE
        }));
        wrapGoBtn.setTypeface(Typeface.DEFAULT_BOLD);
        wrapGoBtn.setTextSize(scaleForScreen(14));
        wrapGoBtn.setSingleLine(false);
        wrapGoBtn.setShadowLayer(1, 0, 1, 0xAA000000);
        // One pixel less vertical padding than toPx(11), the same rule as createPrimaryButton.
        int wrapYPadd = toPx(buttonYPadd) - 1;
        int wrapXPadd = toPx(buttonXPadd);
        wrapGoBtn.setPadding(wrapXPadd, wrapYPadd, wrapXPadd, wrapYPadd);

        RelativeLayout.LayoutParams wrapBtnLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wrapBtnLayout.addRule(RelativeLayout.BELOW, 1339);
        wrapBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonContainerLayout.setMargins(0,toPx(12),0,toPx(12));
        wrapBtnLayout.setMargins(toPx(2), 0, toPx(4), 0);
        wrapGoBtn.setLayoutParams(wrapBtnLayout);
        wrapGoBtn.setId(1340);
        wrapGoBtn.setOnClickListener(clickListener);
        wrapGoBtn.setText(ResourceManager.getString(context, "go_to_app", new String[0]));
        // This later call is the one that holds, so the go label stays on one line.
        wrapGoBtn.setSingleLine(true);
        goRel.addView(wrapGoBtn);
        
        LinearLayout.LayoutParams goRelLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = toPx(12);
        goRelLayout.setMargins(0, margin, 0, margin);
        goRel.setLayoutParams(goRelLayout);

        wrapperUi.setOrientation(LinearLayout.VERTICAL);
        wrapperUi.addView(wrapDeli);
        wrapperUi.addView(goRel);
        
        // Only the inner wrapperUi is hidden. wrapperView stays VISIBLE but has no visible child,
        // so it wraps to zero height and the divider sits right under the accept frame.
        wrapperView.addView(wrapperUi);

		//hide wrapperView
		wrapperUi.setVisibility(View.GONE);
		
		// create the top divider
		ImageView divider = new ImageView(context);
		// The height of 1 is in pixels, so the divider line stays one pixel thick on any density.
		RelativeLayout.LayoutParams dividerLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
		dividerLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		dividerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		dividerLayout.addRule(RelativeLayout.BELOW, 1337);
		divider.setId(101);
		divider.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
		divider.setLayoutParams(dividerLayout);
		
		TextView privacyText = new TextView(context);
		RelativeLayout.LayoutParams privacyLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		privacyLayout.addRule(RelativeLayout.BELOW, 101);
		privacyLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		privacyLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		privacyText.setId(102);
		privacyText.setLayoutParams(privacyLayout);
		privacyText.setTextSize(scaleForScreen(14));
		privacyText.setTextColor(0xFFAAAAAA);
		// LinkMovementMethod makes anchors in the footer HTML clickable.
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
		// set the footer content. It is hidden if there is none.
		if(TextUtils.isEmpty(footerText))
		{
			privacyText.setVisibility(View.GONE);
		}else
		{
			// The footer is parsed as HTML, so its links become the clickable spans handled above.
			privacyText.setText(Html.fromHtml(footerText));
		}
		
	    // create help button
		Button poweredHelpButton = createLinkButton();
		RelativeLayout.LayoutParams helpLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// If the footer is GONE, BELOW 102 follows the footer's own BELOW rule to the divider, so
		// this row moves up.
		helpLayout.addRule(RelativeLayout.BELOW, 102);
		helpLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		helpLayout.topMargin = toPx(10);
		poweredHelpButton.setId(6);
		poweredHelpButton.setContentDescription("cd_info_button");
		poweredHelpButton.setText(ResourceManager.getString(context,"info", new String[0]));
		poweredHelpButton.setOnClickListener(clickListener);
		poweredHelpButton.setLayoutParams(helpLayout);
		
	    // create alternative payment button
		Button altPaymentButton = createLinkButton();
		RelativeLayout.LayoutParams altPaymentLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		altPaymentLayout.addRule(RelativeLayout.ALIGN_TOP, 6);
		// Sits on the help button's row, 20dp to its right, by aligning to id 6.
		altPaymentLayout.addRule(RelativeLayout.RIGHT_OF, 6);
		altPaymentLayout.leftMargin = toPx(20);
		altPaymentButton.setId(11);
		altPaymentButton.setOnClickListener(clickListener);
		altPaymentButton.setLayoutParams(altPaymentLayout);
		
		// create the powered image
		ImageView ouyaImage = new ImageView(context);
		RelativeLayout.LayoutParams ouyaLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ouyaLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ouyaLayout.addRule(RelativeLayout.BELOW, 102);
		ouyaLayout.topMargin = toPx(12);
		ouyaImage.setLayoutParams(ouyaLayout);
		ouyaImage.setImageDrawable(ResourceManager.getDrawable(context, "powered"));
	    
	    content.addView(operator);
	    content.addView(buyDialogIcon);
	    content.addView(buyText);
	    content.addView(phoneText);
	    content.addView(innerLayout);
        content.addView(wrapperView);
	    content.addView(divider);
	    content.addView(privacyText);
	    content.addView(poweredHelpButton);
	    // The button is built either way but only added when altButtonText is non-empty; null and
	    // "" both leave it out.
	    if(!TextUtils.isEmpty(altButtonText))
	    {
	    	altPaymentButton.setText(altButtonText);
	    	content.addView(altPaymentButton);
	    }
	    content.addView(ouyaImage);

		MaxWidthLinearLayout resContent = new MaxWidthLinearLayout(context);
		// Caps the dialog body at 560dp wide, however wide the screen is.
		resContent.setMaxWidth(toPx(560));
		resContent.setLayoutParams(new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		resContent.setOrientation(LinearLayout.VERTICAL);
		if (priceText != null)
		{
			TextView header = new TextView(context);
			// Unlike the header in createMessageDialog, priceText is shown as plain text, not
			// parsed as HTML.
			header.setText(priceText);
			header.setTextColor(Color.WHITE);
			header.setTextSize(scaleForScreen(14));
			header.setBackgroundColor(0xFF252525);
			header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			header.setPadding(toPx(12), toPx(14), toPx(12), toPx(12));
			resContent.addView(header);
		}
		resContent.addView(content);
		resContent.setPadding(1, 1, 1, 1);

		// assign the content to the dialog.
		Dialog dialog = createBaseDialog();
		dialog.setContentView(resContent);
		return dialog;
	}
	
	/**
	 * A style for a dialog with a banner and an OK button.
	 * @param message The message to show
	 * @param clickListener ClickListener to listen for clicks of the OK button
	 * @return a dialog with a banner and an OK button  
	 */
	public Dialog createOkDialog(String message, OnClickListener clickListener)
	{
		TextView text = new TextView(context);
		// The text gets id 1 and goes into createButtonsDialog as content. The middle slot of the
		// title array yields a single outlined OK button with id 6.
		text.setId(1);
		text.setText(message);
		text.setTextSize(scaleForScreen(14));
		text.setTextColor(0xFFAAAAAA);
		
		return createButtonsDialog(new String[]{null,ResourceManager.getString(context,"ok", new String[0]),null}, text, clickListener);
	}

	/**
	 * Creates a HTML web dialog whose default text color is light gray
	 * @param html Html code to display (null for none)
	 * @param names names or null for each button
	 * @param clickListener Listener for the buttons
	 * @return A webdialog with one to 3 buttons (according to the number of names != null)
	 */
	public Dialog createWebDialog(String html, String[] names, OnClickListener clickListener) {

		WebView web = new WebView(context);
		// 14 is the WebView's default font size; it does not go through scaleForScreen.
		web.getSettings().setDefaultFontSize(14);
		web.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		web.setBackgroundColor(Color.TRANSPARENT);
		// 200 is raw pixels, not passed through toPx, so the minimum shrinks on denser screens.
		web.setMinimumHeight(200);
		if (html != null) {
			// Every occurrence of the exact string #EF4136 is swapped for #91F44B. The match is
			// case-sensitive, so #ef4136 is left unchanged.
			html = html.replaceAll("#EF4136", "#91F44B");
			int color = 0xFFAAAAAA;
			// Builds a CSS rgb() from the color's channels: each channel of 0xFFAAAAAA is 0xAA, so
			// an input of <b>Hi</b> becomes a div styled rgb(170,170,170) around <b>Hi</b>.
			String styledHtml = "<div style=\"color: rgb(" + Color.red(color)
					+ "," + Color.green(color) + "," + Color.blue(color)
					+ ")\">" + html + "</div>";
			// Both the base URL and the history URL are empty, and the data is read as UTF-8 HTML.
			web.loadDataWithBaseURL("", styledHtml,
					"text/html", "UTF-8", "");
		}

		FrameLayout contentWrapper = new FrameLayout(context);
		contentWrapper.addView(web);

		Dialog dialog = createBaseDialog();

		// Setup dialog content
		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialogLayout.setOrientation(LinearLayout.VERTICAL);

		// create the button holding RelativeLayout
		RelativeLayout dialogLatButtons = new RelativeLayout(context);
		// add button container
		dialogLatButtons.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
		int btnPadding = toPx(12);
		dialogLatButtons.setPadding(btnPadding,toPx(9),btnPadding,toPx(14));

		// primary button
		Button button1 = createPrimaryButton();
		RelativeLayout.LayoutParams b1layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// center if only the first name is filled out
		if (names[0] != null && names[2] == null) {
			b1layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else { // otherwise align right
			b1layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		// always align top
		b1layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// set parameters and content
		button1.setText("NULL");
		button1.setId(4);
		button1.setOnClickListener(clickListener);
		button1.setVisibility(View.GONE);
		button1.setLayoutParams(b1layoutParams);
		button1.setMinimumWidth(toPx(60));
		if (names[0] != null) {
			// The 12dp bottom margin applies only when the primary button is shown.
			b1layoutParams.setMargins(0, 0, 0, toPx(12));
			button1.setText(names[0]);
			button1.setVisibility(View.VISIBLE);
		}

		// add divider to layout
		ImageView divider = new ImageView(context);
		RelativeLayout.LayoutParams divLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 1);
		divLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		divLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// If the primary button is GONE it has no BELOW rule to follow, so the divider moves to
		// the top of the button area.
		divLayoutParams.addRule(RelativeLayout.BELOW, 4);
		divider.setId(101);
		divider.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
		divider.setLayoutParams(divLayoutParams);

		// secondary button
		Button button2 = createLinkButton();
		RelativeLayout.LayoutParams b2layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		b2layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		b2layoutParams.addRule(RelativeLayout.BELOW, 101);
		b2layoutParams.topMargin = toPx(10);

		// set content
		button2.setLayoutParams(b2layoutParams);
		button2.setText("NULL");
		button2.setId(6);
		button2.setVisibility(View.GONE);
		button2.setOnClickListener(clickListener);
		if (names[1] != null) {
			button2.setText(names[1]);
			button2.setVisibility(View.VISIBLE);
		}

		// link button
		Button button3 = createLinkButton();
		RelativeLayout.LayoutParams b3layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// If the second button is GONE, this rule has nothing to follow and the third button moves
		// to the left edge.
		b3layoutParams.addRule(RelativeLayout.RIGHT_OF, 6);
		b3layoutParams.addRule(RelativeLayout.BELOW, 101);
		b3layoutParams.topMargin = toPx(10);

		// set content
		button3.setLayoutParams(b3layoutParams);
		button3.setText("NULL");
		button3.setId(5);
		button3.setVisibility(View.GONE);
		button3.setOnClickListener(clickListener);
		if (names[2] != null) {
			button3.setText(names[2]);
			button3.setVisibility(View.VISIBLE);
		}

		ImageView poweredBy = new ImageView(context);
		RelativeLayout.LayoutParams poweredLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		poweredLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		poweredLayout.addRule(RelativeLayout.BELOW, 101);
		poweredLayout.topMargin = toPx(10);
		poweredBy.setLayoutParams(poweredLayout);
		poweredBy.setImageDrawable(ResourceManager.getDrawable(context, "powered"));
		
		// add them to the layout
		dialogLatButtons.addView(button1);
		dialogLatButtons.addView(divider);
		dialogLatButtons.addView(button2);
		dialogLatButtons.addView(button3);
		dialogLatButtons.addView(poweredBy);

		// place content in container
		LinearLayout.LayoutParams webContainerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		webContainerParams.setMargins(toPx(12), toPx(12), toPx(12), 0);
		contentWrapper.setLayoutParams(webContainerParams);

		// add content and buttons to dialog
		dialogLayout.addView(contentWrapper);
		dialogLayout.addView(dialogLatButtons);

		dialogLayout.setId(9);
		dialog.setContentView(dialogLayout);

		return dialog;
	}

	/////////////////////////////// factory methods ///////////////////////////////////

	public Button createDropdownButton()
	{
		return buildDropdownButton();
	}
	
	/**
	 * Creates a primary button with white bold text.
	 * @return A ready to display standard primary button.
	 */
	public Button createPrimaryButton() 
	{

		Button result = new Button(context);

		// One corner radius of 3dp is shared by all three state drawables.
		int corners = toPx(3);
		GradientDrawable normalBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xFF5DD60F,
				0xFF4C9226
		});
		normalBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		normalBg.setDither(true);
		normalBg.setCornerRadius(corners);
		normalBg.setStroke(1, 0xFF519725);

		GradientDrawable focusedBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xFF7BDE39,
				0xFF79B753
		});
		focusedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		focusedBg.setDither(true);
		focusedBg.setCornerRadius(corners);
		focusedBg.setStroke(1, 0xFF519725);

		// Same two colors as the normal state, but BOTTOM_TOP flips the gradient while the button
		// is pressed.
		GradientDrawable pressedBg = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {
				0xFF5DD60F,
				0xFF4C9226
		});
		pressedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		pressedBg.setDither(true);
		pressedBg.setCornerRadius(corners);
		pressedBg.setStroke(1, 0xFF519725);

		// The first matching state set wins, so focus takes priority over press, and the empty
		// normal set must stay last.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_focused }, focusedBg);
		background.addState(new int[] { android.R.attr.state_pressed }, pressedBg);
		background.addState(new int[] {}, normalBg);

		result.setBackgroundDrawable(background);

		// Set up text color states
		int[][] states = new int[STATES_NUM][];
		states[STATE_FOCUSED] = new int[] { android.R.attr.state_focused };
		states[STATE_PRESSED] = new int[] { android.R.attr.state_pressed };
		states[STATE_NORMAL] = new int[] {};
		ColorStateList textStates = new ColorStateList(states, new int[] {
				Color.WHITE,
				Color.WHITE,
				Color.WHITE
		});

		result.setTextColor(textStates);
		result.setTypeface(Typeface.DEFAULT_BOLD);
		result.setTextSize(scaleForScreen(14));
		result.setSingleLine(false);
		result.setShadowLayer(1, 0, 1, 0xAA000000);
		// One pixel less than toPx(11). If toPx(11) were 22, the padding would be 21;
		// createOutlinedButton keeps the full value.
		int yPadd = toPx(buttonYPadd) - 1;
		int xPadd = toPx(buttonXPadd);
		result.setPadding(xPadd, yPadd, xPadd, yPadd);
		return result;
	}
	
	/**
	 * Creates a styled secondary button for some less important functions. 
	 * @return A ready to use styled secondary button.
	 */
	public Button createSecondaryButton()
	{
		return createOutlinedButton();
	}
	
	/**
	 * Creates a styled linkbutton for the transparent buttons and for information popups such as "Info"
	 * @return A button styled like a link
	 */
	public Button createLinkButton()
	{
		Button result = new Button(context);
		// Set up button resources
		StateListDrawable background = new StateListDrawable();

		// The focused and pressed fills share the RGB of the dialog background but are fully
		// opaque; in the normal state the button is transparent.
		background.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xFF424242));
		background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF424242));
		background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

		result.setBackgroundDrawable(background);

		ColorStateList textStates;
		int[][] states = new int[STATES_NUM][];
		states[STATE_FOCUSED] = new int[] { android.R.attr.state_focused };
		states[STATE_PRESSED] = new int[] { android.R.attr.state_pressed };
		states[STATE_NORMAL] = new int[] {};
		// White text for the focused and normal states. Pressed text uses 0xFF5DD60F, the top
		// color of the primary button's gradient.
		textStates = new ColorStateList(states, new int[] { Color.WHITE, 0xFF5DD60F, Color.WHITE });

		result.setTextColor(textStates);
		// Fixed at 15, not passed through scaleForScreen, so large screens keep this size.
		result.setTextSize(15);
		result.setSingleLine(false);

		int yPadd = toPx(2);
		int xPadd = toPx(4);
		result.setPadding(xPadd, yPadd, xPadd, yPadd);
		return result;
	}

	/**
	 * Creates a button with default text and padding matching a textview but without any visual representation.
	 * @return A button that looks pretty much like regular text
	 */
	public Button createEmptyButton()
	{
		return createTextButton(null, null);
	}

	/**
	 * Creates a button with default text and padding matching a textview but without any visual representation aside from basic information text.
	 * Use createEmptyButton() if you do not want any information text whatsoever.<br>
	 * Technically the information is inserted using Html.fromHtml.
	 * @param info The basic (plain) colored text describing this field
	 * @param value The value associated with the basic info text
	 * @return A textfield that looks like a button without the visual
	 */
	public Button createTextButton(String info, String value)
	{
		Button result = new Button(context);
		// A transparent background and a transparent shadow leave only the text visible, with 5dp
		// of padding above and below.
		result.setBackgroundColor(Color.TRANSPARENT);
		result.setTextColor(0xFF7BDE39);
		result.setTextSize(scaleForScreen(14));
		result.setSingleLine(false);
		result.setShadowLayer(1, 0, 1, Color.TRANSPARENT);
		
		//set default padding
		result.setPadding(0, toPx(5), 0, toPx(5));
		if( info != null )
		{// info value. "Text: Value"
			// With info set, the text becomes info and value in two font spans. For example, info
			// "Total:" and value "4" renders "Total: 4", with the value in 0x7bde39; a null value
			// gives an empty second span.
			result.setGravity(Gravity.LEFT);
			result.setTextColor(0xFFAAAAAA);
			String constructed = "<span><font>"+info+"</font> <font color='#7bde39'>"+(value != null ? value : "")+"</font></span>";
			result.setText(Html.fromHtml(constructed));
		} else {
			// Without info, only the value is shown; if both are null, the button has no text.
			if (value != null)
		    	result.setText(value);
		}
		
		return result;
	}
	
	/**
	 * Creates a gray text view with clickable links.
	 * @return The text view
	 */
	public TextView createLinkTextView()
	{
		TextView result = new TextView(context);
		result.setTextColor(0xFFAAAAAA);
		result.setTextSize(scaleForScreen(12));
		// LinkMovementMethod makes links in spanned text clickable; the text is 12, plus 2 on
		// large screens.
		result.setMovementMethod(LinkMovementMethod.getInstance());
		return result;
	}

	public TextView createTitleView(boolean large) {
		TextView res = new TextView(context);
		// 24 for large titles and 18 otherwise, each plus 2 on large screens.
		res.setTextSize(scaleForScreen(large ? 24 : 18));
		res.setTypeface(Typeface.DEFAULT_BOLD);
		res.setTextColor(Color.WHITE);
		return res;
	}

	public Spinner createSpinner()
	{
		// The backgrounds are 9-patch drawables looked up by name. As with the buttons, focused
		// comes before pressed and the empty set is last.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_focused}, ResourceManager.getDrawable(context, "dropdown_focused.9"));
		background.addState(new int[]{android.R.attr.state_pressed}, ResourceManager.getDrawable(context, "dropdown_pressed.9"));
		background.addState(new int[]{}, ResourceManager.getDrawable(context, "dropdown.9"));

		Spinner spinner = new Spinner(context);
		spinner.setBackgroundDrawable(background);
		// 12dp on the left and 24dp on the right, with 8dp vertically.
		spinner.setPadding(toPx(12), toPx(8), toPx(24), toPx(8));
		return spinner;
	}

	public AutoCompleteTextView createAutoCompleteTextView()
	{
		// The same flat dark fill and 1px outline as createEditTextField.
		GradientDrawable background = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFF121212, 0xFF121212});
		background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		background.setStroke(1, 0xFF474747);

		AutoCompleteTextView result = new AutoCompleteTextView(context);
		result.setBackgroundDrawable(background);
		result.setTextSize(scaleForScreen(14));
		result.setTextColor(Color.WHITE);
		return result;
	}

	public EditText createEditTextField()
	{
		GradientDrawable background = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFF121212, 0xFF121212});
		background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		background.setStroke(1, 0xFF474747);

		EditText result = new EditText(context);
		result.setBackgroundDrawable(background);
		result.setTextSize(scaleForScreen(14));
		result.setTextColor(Color.WHITE);
		return result;
	}

	public CheckBox createCheckBox()
	{
		StateListDrawable buttonDrawable = new StateListDrawable();
		// Setting the checked state before adding drawables makes the checked image current as
		// each one is added. getIntrinsicWidth below then reports that image's width.
		buttonDrawable.setState(new int[]{android.R.attr.state_checked});
		buttonDrawable.addState(new int[]{android.R.attr.state_checked}, ResourceManager.getDrawable(context, "checkbox_checked"));
		// This drawable is used only when the view is pressed, focused and selected all at once.
		buttonDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected}, ResourceManager.getDrawable(context, "checkbox_pressed"));
		buttonDrawable.addState(new int[]{}, ResourceManager.getDrawable(context, "checkbox_unchecked"));

		int[][] states = {
				{android.R.attr.state_checked},
				{android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected},
				new int[]{}
		};
		// Gray text when checked or in the normal state; white only when active, pressed and
		// selected all hold.
		ColorStateList textStates = new ColorStateList(states, new int[]{0xFFAAAAAA, Color.WHITE, 0xFFAAAAAA});

		CheckBox box = new CheckBox(context);
		box.setButtonDrawable(buttonDrawable);
		box.setTextColor(textStates);
		box.setTextSize(scaleForScreen(14));
		// keep the text clear of the custom check mark
		box.setPadding(buttonDrawable.getIntrinsicWidth() + toPx(4), box.getPaddingTop(), box.getPaddingRight(),
				box.getPaddingBottom());
		box.setMovementMethod(LinkMovementMethod.getInstance());
		return box;
	}

	public RadioButton createRadioButton()
	{
		StateListDrawable buttonDrawable = new StateListDrawable();
		// Same setup as createCheckBox: the checked image is current, and its width sets the
		// padding below.
		buttonDrawable.setState(new int[]{android.R.attr.state_checked});
		buttonDrawable.addState(new int[]{android.R.attr.state_checked}, ResourceManager.getDrawable(context, "radio_checked"));
		buttonDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected}, ResourceManager.getDrawable(context, "radio_pressed"));
		buttonDrawable.addState(new int[]{}, ResourceManager.getDrawable(context, "radio_unchecked"));

		int[][] states = {
				{android.R.attr.state_checked},
				{android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected},
				new int[]{}
		};
		ColorStateList textStates = new ColorStateList(states, new int[]{0xFFAAAAAA, Color.WHITE, 0xFFAAAAAA});

		RadioButton radio = new RadioButton(context);
		radio.setButtonDrawable(buttonDrawable);
		radio.setTextColor(textStates);
		radio.setTextSize(scaleForScreen(14));
		// keep the text clear of the custom radio mark
		radio.setPadding(buttonDrawable.getIntrinsicWidth() + toPx(4), radio.getPaddingTop(), radio.getPaddingRight(),
				radio.getPaddingBottom());
		return radio;
	}

	public void setDialogContent(Dialog dialog, boolean showHeader, View content)
	{
		// Wraps content in a scroll view inside a vertical layout capped at 560dp wide. The window
		// content is replaced by this tree.
		MaxWidthLinearLayout resContent = new MaxWidthLinearLayout(context);
		resContent.setMaxWidth(toPx(560));
		resContent.setLayoutParams(new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		resContent.setOrientation(LinearLayout.VERTICAL);

		if(showHeader)
		{
		//header
			TextView text = new TextView(context);
			LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1);
			text.setTextSize(scaleForScreen(18));
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setTextColor(Color.WHITE);
			text.setSingleLine(false);
			text.setBackgroundColor(0xFF252424);
			text.setPadding(toPx(12), toPx(10), toPx(12), toPx(8));
			text.setLayoutParams(headerLayout);
			text.setId(2);
			text.setGravity(Gravity.CENTER_VERTICAL);
			// The header is created hidden with id 2 and no text; it stays invisible unless the
			// view is found by that id and shown.
			text.setVisibility(View.GONE);
			resContent.addView(text);
		}
		
        // create scroll view
        ScrollView scroll = new ScrollView(context);
        LinearLayout.LayoutParams scrollLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1);
        scrollLayout.setMargins(toPx(yDialogMargin), toPx(yDialogMargin), toPx(yDialogMargin), toPx(10));
        scroll.setLayoutParams(scrollLayout);
        // A ScrollView accepts only one child, and content must not already have a parent, or
        // addView throws.
        scroll.addView(content);
        resContent.addView(scroll);

		resContent.setPadding(1, 1, 1, 1);
		dialog.setContentView(resContent);
	}

	private Button createOutlinedButton()
	{
		// Differs from createPrimaryButton in its darker gradient, a 2px outline, no bold face or
		// text shadow, and full vertical padding.
		Button result = new Button(context);

		int corners = toPx(3);
		GradientDrawable normalBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xFF373834,
				0xFF121212
		});
		normalBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		normalBg.setDither(true);
		normalBg.setCornerRadius(corners);
		normalBg.setStroke(2, 0xFF31322D);

		GradientDrawable focusedBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
				0xFF5F615A,
				0xFF343434
		});
		focusedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		focusedBg.setDither(true);
		focusedBg.setCornerRadius(corners);
		focusedBg.setStroke(2, 0xFF31322D);

		GradientDrawable pressedBg = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {
				0xFF373834,
				0xFF121212
		});
		pressedBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		pressedBg.setDither(true);
		pressedBg.setCornerRadius(corners);
		pressedBg.setStroke(2, 0xFF31322D);

		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_focused }, focusedBg);
		background.addState(new int[] { android.R.attr.state_pressed }, pressedBg);
		background.addState(new int[] {}, normalBg);

		result.setBackgroundDrawable(background);

		int[][] states = new int[STATES_NUM][];
		states[STATE_FOCUSED] = new int[] { android.R.attr.state_focused };
		states[STATE_PRESSED] = new int[] { android.R.attr.state_pressed };
		states[STATE_NORMAL] = new int[] {};
		result.setTextColor(new ColorStateList(states, new int[] {
				Color.WHITE,
				Color.WHITE,
				Color.WHITE
		}));
		result.setTextSize(scaleForScreen(14));
		result.setSingleLine(false);
		int yPadd = toPx(buttonYPadd);
		int xPadd = toPx(buttonXPadd);
		result.setPadding(xPadd, yPadd, xPadd, yPadd);
		return result;
	}
	
	private Button buildDropdownButton()
	{
		// These locals shadow the class constants with pressed and focused swapped in index order.
		// The addState calls below still add focused, then pressed, then normal, so the priority
		// matches the other buttons.
		final int STATES_NUM = 3;
		final int STATE_PRESSED = 0;
		final int STATE_FOCUSED = 1;
		final int STATE_NORMAL = 2;

		// Set up button resources
		int[][] States = new int[STATES_NUM][];
		States[STATE_PRESSED] = new int[]{android.R.attr.state_pressed};
		States[STATE_FOCUSED] = new int[]{android.R.attr.state_focused};
		States[STATE_NORMAL] = new int[]{};

		StateListDrawable background = new StateListDrawable();
		background.addState(States[STATE_FOCUSED], ResourceManager.getDrawable(context, "dropdown_focused.9"));
		background.addState(States[STATE_PRESSED], ResourceManager.getDrawable(context, "dropdown_pressed.9"));
		background.addState(States[STATE_NORMAL], ResourceManager.getDrawable(context, "dropdown.9"));

		Button res = new Button(context);
		res.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		res.setBackgroundDrawable(background);
		// Text is left-aligned and vertically centred, with 24dp on the right against 16dp on the
		// left.
		res.setPadding(toPx(16), toPx(8), toPx(24), toPx(8) );
		res.setTextColor(Color.WHITE);
		return res;
	}
}
