/*
 * Starts the About activity under Robolectric and checks its text view: the expected opening
 * words, exactly one URL span that can be tapped, and that clicking the view beside it finishes
 * the activity.
 */
package com.bralenia.wallpapers.plasmaDisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void showsTheTextWithItsLinkAndCloses() {
		About about = Robolectric.setupActivity(About.class);
		TextView text = about.findViewById(R.id.text);
		assertTrue(text.getText().toString().startsWith("Plasma Disk"));
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
		// A URLSpan alone shows as a link but does not react to taps unless the TextView has a
		// LinkMovementMethod.
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

		((ViewGroup) text.getParent()).getChildAt(1).performClick();
		// Child 1 of the text's parent is the view clicked just above.
		assertTrue(about.isFinishing());
	}
}
