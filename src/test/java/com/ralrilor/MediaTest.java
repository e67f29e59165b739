/*
 * Robolectric tests that drive the device's media screens from the chooser down to the picture
 * pager and the video player. setUp saves one device row and runs the launch activity through to
 * the screen it opens. Each test then writes files into folders under that device's directory,
 * opens a chooser activity for device position 0, and follows each activity the previous one
 * starts. The files on disk are the shared state: the screens list one entry per folder with its
 * file count, and a confirmed delete removes files from disk. Thumbnails and lists load
 * asynchronously, so the assertions poll with TestSupport.waitFor.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.cylatro.ralrilor.R;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.ImageGridActivity;
import com.ralrilor.activity.PicTriActivity;
import com.ralrilor.activity.PicTriSlideFragment;
import com.ralrilor.activity.VideoActivity;
import com.ralrilor.activity.VideoGridActivity;
import com.ralrilor.activity.WoanLauchActivity;
import com.ralrilor.application.WoanDevice;
import com.ralrilor.db.DeviceListDatabaseHelper;
import com.ralrilor.db.DeviceListDatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * The same id is stored as the device row's ID and used as the folder name under PATH_APP, so
	 * the files the tests write belong to the saved device.
	 */
	private static final String ID = "ML0000000000001A";
	private Context context;
	private String dir;

	/** The phone as the user has it: one doorbell saved, the app started to its home screen. */
	@Before
	public void setUp() {
		TestSupport.hostSetup();
		context = RuntimeEnvironment.getApplication();
		WoanDevice device = new WoanDevice();
		device.setID(ID);
		device.setLocalName("Door");
		// The row is written and the database closed before any activity starts, so the single
		// saved device sits at list position 0, which both tests pass as "position".
		SQLiteDatabase db = new DeviceListDatabaseHelper(context, "Device.db", null, 1).getWritableDatabase();
		new DeviceListDatabaseManager(db).addDevice(device);
		db.close();
		WoanLauchActivity launcher = Robolectric.buildActivity(WoanLauchActivity.class).setup().get();
		// follow returns the activity the launcher started; a non-null result shows the launch
		// screen moves on.
		assertNotNull(TestSupport.follow(launcher));
		dir = HomeActivity.PATH_APP + "/" + ID + "/";
	}

	/** J19: snapshot folders of two dates; edit, select, select all/none, delete, open, page. */
	@Test
	public void snapshotFoldersEditDeleteAndOpenThePager() throws IOException {
		// Two pictures in one folder and one in another give file counts of 2 and 1, which the
		// cell labels below check.
		png(dir + "pic/20240101/100000.png");
		png(dir + "pic/20240101/100500.png");
		png(dir + "pic/20240102/090000.png");
		// As the device page's device_pic does.
		ChoosePhotosActivity photos = Robolectric.buildActivity(ChoosePhotosActivity.class,
				new Intent(context, ChoosePhotosActivity.class).putExtra("position", 0)).setup().get();
		AdapterView<?> grid = photos.findViewById(R.id.gridview);
		// The first picture of each folder is its thumbnail, decoded by Glide.
		assertTrue(TestSupport.waitFor(() -> grid.getChildCount() == 2
				&& decoded(grid.getChildAt(1).findViewById(R.id.image)), 5000));
		// A cell's text is the folder name, a newline and its file count. The folder with the
		// larger name comes first, so folders are listed in descending name order.
		assertEquals("20240102\n1", TestSupport.texts(grid.getChildAt(0)));
		assertEquals("20240101\n2", TestSupport.texts(grid.getChildAt(1)));

		// In edit mode a tap selects a folder instead of opening it. Deleting with nothing
		// selected only shows a toast and never opens the confirm dialog.
		photos.findViewById(R.id.edit).performClick();
		photos.delect(null);
		assertEquals(context.getString(R.string.select_one), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("Selected 1 item(s)", photos.title.getText().toString());
		// all_nornal selects every folder, so the title goes from 1 to 2 items. all_selected then
		// becomes visible and clears the selection, which puts the prompt back in the title.
		photos.findViewById(R.id.all_nornal).performClick();
		assertEquals("Selected 2 item(s)", photos.title.getText().toString());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.all_selected).getVisibility());
		photos.findViewById(R.id.all_selected).performClick();
		assertEquals(context.getString(R.string.please_select), photos.title.getText().toString());
		// Only child 0 is selected again, the folder holding one picture. Confirming removes that
		// whole folder from disk, not just its file.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		photos.delect(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getWindow().findViewById(R.id.login_txv_sure).performClick();
		// The grid refreshes after the deletion without the test driving it, so the test waits for
		// the cell count to drop to one.
		TestSupport.waitFor(() -> grid.getChildCount() == 1, 2000);
		assertFalse(new File(dir + "pic/20240102").exists());
		assertEquals("20240101\n2", TestSupport.texts(grid.getChildAt(0)));
		// After a delete the screen leaves edit mode and restores its normal title, so the next
		// tap opens the folder.
		assertEquals(context.getString(R.string.choose_local_pic), photos.title.getText().toString());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ImageGridActivity images = TestSupport.follow(photos);
		AdapterView<?> imageGrid = images.findViewById(R.id.gridview);
		TestSupport.waitFor(() -> imageGrid.getChildCount() == 2, 2000);
		// Tapping position 1 opens the pager on that picture. The indicator counts from 1, so
		// index 1 of 2 shows "2/2".
		imageGrid.performItemClick(imageGrid.getChildAt(1), 1, 1);
		PicTriActivity pager = TestSupport.follow(images);
		android.support.v4.view.ViewPager viewPager = pager.findViewById(R.id.viewpager);
		TextView indicator = pager.findViewById(R.id.tv_indicator);
		assertTrue(TestSupport.waitFor(() -> "2/2".equals(indicator.getText().toString()), 5000));
		assertEquals(1, viewPager.getCurrentItem());
		android.support.v4.app.Fragment shown = null;
		// The fragment manager can hold neighbouring pages too, so the shown page is picked by the
		// file name in its "url" argument.
		for (android.support.v4.app.Fragment page : pager.getSupportFragmentManager().getFragments()) {
			if (page instanceof PicTriSlideFragment && page.getArguments().getString("url").endsWith("100500.png")) {
				shown = page;
			}
		}
		View picture = shown.getView();
		assertTrue(TestSupport.waitFor(() -> decoded(picture), 5000));
	}

	/** J20: recording folders; the grid selects and deletes one file, a tap plays the other. */
	@Test
	public void recordingFoldersDeleteOneAndPlayTheOther() throws IOException {
		// Recordings only need to exist: the list counts files per folder, and the player is
		// checked only for the path it was given.
		file(dir + "video/20240101/100000.avi");
		file(dir + "video/20240101/110000.avi");
		file(dir + "video/20240102/120000.avi");
		// As the device page's device_video does.
		ChooseVideoActivity videos = Robolectric.buildActivity(ChooseVideoActivity.class,
				new Intent(context, ChooseVideoActivity.class).putExtra("position", 0)).setup().get();
		AdapterView<?> list = videos.findViewById(R.id.listview);
		TestSupport.waitFor(() -> list.getChildCount() == 2, 2000);
		// Video folders are labelled "name (count)", again in descending name order.
		assertEquals("20240102 (1)", TestSupport.texts(list.getChildAt(0)));
		assertEquals("20240101 (2)", TestSupport.texts(list.getChildAt(1)));

		list.performItemClick(list.getChildAt(1), 1, 1);
		VideoGridActivity grid = TestSupport.follow(videos);
		AdapterView<?> gridView = grid.findViewById(R.id.gridview);
		TestSupport.waitFor(() -> gridView.getChildCount() == 2, 2000);
		// In the video grid a long press on a thumbnail selects it directly, with no separate edit
		// button.
		gridView.getChildAt(0).findViewById(R.id.image).performLongClick();
		TextView title = grid.findViewById(R.id.title);
		assertEquals("Selected 1 item(s)", title.getText().toString());
		grid.delect(null);
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.login_txv_sure).performClick();
		TestSupport.waitFor(() -> gridView.getChildCount() == 1, 2000);
		assertFalse(new File(dir + "video/20240101/100000.avi").exists());
		// After the delete the title returns to the open folder's name.
		assertEquals("20240101", title.getText().toString());

		gridView.getChildAt(0).findViewById(R.id.image).performClick();
		// The "isPlay" flag is set before the player opens. The completion callback below clears
		// it again.
		assertTrue(context.getSharedPreferences("sanzhonghuichuang", 0).getBoolean("isPlay", false));
		VideoActivity player = TestSupport.follow(grid);
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		assertEquals(dir + "video/20240101/110000.avi", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// The completion listener is called directly with a null player. This stands for the end
		// of playback, which the shadow never reaches by itself.
		video.getOnCompletionListener().onCompletion(null);
		assertFalse(context.getSharedPreferences("sanzhonghuichuang", 0).getBoolean("isPlay", true));
	}

	/** The image view shows a picture Glide decoded (not its error image). */
	private static boolean decoded(View view) {
		// A GlideDrawable is present only when Glide decoded the file. A failed load leaves some
		// other drawable, so a plain non-null check would not be enough.
		return ((ImageView) view).getDrawable() instanceof GlideDrawable;
	}

	private static void png(String path) throws IOException {
		// An 8×8 solid blue bitmap saved at full PNG quality gives a small image that decodes for
		// real.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		// Parent folders are created first, because FileOutputStream does not create missing
		// directories.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void file(String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Only the four-byte RIFF tag that AVI files begin with is written; nothing in these
			// tests decodes the content.
			out.write(new byte[] {'R', 'I', 'F', 'F'});
		}
	}
}
