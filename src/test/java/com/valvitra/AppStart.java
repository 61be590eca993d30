/*
 * A test without assertions: it starts the app, waits for the Videos answer, then prints the
 * title, the header's balance and location texts and every visible text in the chat tab.
 */
package com.valvitra;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the server stand-in and the app from its launcher, printing the texts that
 * Main's header and the chat tab show. Run with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppRun {
	@Test
	public void start() {
		Main main = startApp();
		// Videos is filled by DeviceManager only while AgentList._instance is null, which AppRun
		// ensures.
		waitFor(() -> Keys.Videos.length() > 0);
		System.out.println("== " + main.getTitle() + ": header ==");
		print(main.findViewById(com.valvitra.zmm_vgirl.R.id.balance));
		print(main.findViewById(com.valvitra.zmm_vgirl.R.id.str_location));
		System.out.println("== chat tab ==");
		print(main.getCurrentActivity().getWindow().getDecorView());
	}

	private static void print(View view) {
		// Hidden views and their children are skipped; text views print their class and text, and
		// groups are walked depth first.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
