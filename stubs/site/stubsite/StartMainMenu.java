/*
 * Start command's launcher (not a test; kept out of the default test run): it does the host's
 * part and no more. It runs the stand-in story site, points the app at it, launches MainMenu under
 * Robolectric, which is the app's host here, and prints what the first screen shows.
 * Run: mvn -B test -Dtest=StartMainMenu
 */
package stubsite;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.webreader.MainMenu;
import com.apps.webreader.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartMainMenu {
	@Test
	public void start() throws Exception {
		StorySite site = new StorySite(new File("stubs/site-data"));
		System.setProperty("webreader.site", site.start());
		try {
			MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
			System.out.println("Story site stand-in: " + System.getProperty("webreader.site"));
			System.out.println(((TextView) menu.findViewById(R.id.versionText)).getText());
			ListAdapter entries = ((ListView) menu.findViewById(R.id.main_menu_list)).getAdapter();
			for (int i = 0; i < entries.getCount(); i++) {
				System.out.println(i + ". " + entries.getItem(i));
			}
		} finally {
			site.stop();
		}
	}
}
