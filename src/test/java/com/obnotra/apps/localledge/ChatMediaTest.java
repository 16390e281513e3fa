package com.obnotra.apps.localledge;

import static com.obnotra.apps.localledge.ChatTest.item;
import static com.obnotra.apps.localledge.ChatTest.list;
import static com.obnotra.apps.localledge.ChatTest.open;
import static com.obnotra.apps.localledge.ChatTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.VideoView;
import com.obnotra.apps.localledge.common.AppUtil;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.obnotra.apps.localledge.common.ulibs.UploadFile;
import com.obnotra.apps.localledge.objects.Chat;
import com.obnotra.apps.localledge.objects.Ledge;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Photos and videos in the chat: the camera and the picker are the device, played here by the test. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

	/** The device's media store, which Android asks to scan a file handed to the camera (targetSdk < 30). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Every call, whatever its method, answers with the given path wrapped as a file Uri under
		 * EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		// nothing else is asked of it
		@Override public boolean onCreate() { return true; }
		/**
		 * A null cursor means the media store finds no row, which is how the content Uri picked in
		 * the second test resolves to no file.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device has a camera app for this action. */
	static void deviceHandles(Activity a, String action) {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		// Without this entry the package manager would resolve no activity for the capture action.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
	}

	/** Taps the attach icon and the given item of its menu; returns the request the app started. */
	static ShadowActivity.IntentForResult attach(Activity a, int item) {
		// In the attach menu, item 0 takes a photo, 1 records a video and 2 opens the library, as
		// the tests below use them.
		a.findViewById(R.id.f_chat_iv_upload_media).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	static void sentWithCaption(Activity a, Dialog preview, String caption) {
		((EditText) preview.findViewById(R.id.dialog_media_preview_et_message)).setText(caption);
		preview.findViewById(R.id.dialog_media_preview_btn_submit).performClick();
		// Submitting closes the preview at once; the upload itself continues in the background.
		assertFalse(preview.isShowing());
		// The chat starts empty, so one item that has an object id means this message has been
		// saved on the backend.
		Await.until("the message is posted", () -> list(a).getCount() == 1 && item(a, 0).getObjectId() != null);
	}

	/** A JPEG of this size: the 1600x1200 photo, sampled down and turned a quarter. */
	static void assertSize(int width, int height, byte[] jpeg) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		// Comparing "WxH" strings makes a failure show both dimensions together.
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	public void aCameraPhotoIsPreviewedRotatedSentAndOpened() throws Exception {
		Backend.signUp("owner");
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		final LedgeDetailsActivity a = open(ledge);
		deviceHandles(a, MediaStore.ACTION_IMAGE_CAPTURE);

		ShadowActivity.IntentForResult capture = attach(a, 0);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera would write its photo to the EXTRA_OUTPUT path the app supplied, so the test
		// writes a 1600x1200 JPEG there.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		// The result carries no data Intent because the photo is already at the agreed path.
		shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);

		Dialog preview = ShadowDialog.getLatestDialog();
		SubsamplingScaleImageView image = (SubsamplingScaleImageView) preview.findViewById(R.id.dialog_media_preview_image_content);
		assertEquals(View.VISIBLE, image.getVisibility());
		preview.findViewById(R.id.dialog_media_preview_iv_rotate).performClick();
		// Each tap on the rotate icon turns the preview view; one tap gives -90 degrees.
		assertEquals(-90f, image.getRotation(), 0f);
		sentWithCaption(a, preview, "a view");

		// the scaled photo and its thumbnail are Parse files on the backend
		Chat stored = ChatTest.saved(ledge, "a view");
		byte[] photo = stored.getParseFile("image").getData();
		// 600x800 is the 1600x1200 photo halved and turned a quarter; the thumbnail, 150x200, is a
		// quarter of that again.
		assertSize(600, 800, photo);
		assertSize(150, 200, stored.getParseFile("imageThumb").getData());

		View shown = row(a, 0);
		final View thumbnail = shown.findViewById(R.id.chat_item_outgoing_uploaded_image);
		// A photo row hides the video marker.
		assertEquals(View.GONE, shown.findViewById(R.id.chat_item_outgoing_uploaded_video).getVisibility());
		// The thumbnail is downloaded from the backend, so it appears only after a callback.
		Await.until("the thumbnail from the backend", () -> thumbnail.getVisibility() == View.VISIBLE
				&& ((ImageView) thumbnail).getDrawable() != null);

		// open it: downloaded, then zoomable and rotatable in a popup
		thumbnail.performClick();
		Await.until("the photo popup", () -> AppUtil.getInstance().getPopupWindow() != null
				&& AppUtil.getInstance().getPopupWindow().isShowing());
		PopupWindow popup = AppUtil.getInstance().getPopupWindow();
		// Opening the photo downloads it to UploadFile.pathCurrent, and those bytes equal the
		// stored photo.
		assertArrayEquals(photo, Files.readAllBytes(new File(UploadFile.pathCurrent).toPath()));
		SubsamplingScaleImageView big = (SubsamplingScaleImageView) popup.getContentView().findViewById(R.id.img_view_popup_content);
		assertTrue(big.isZoomEnabled());
		assertEquals(3f, big.getMaxScale(), 0f);
		popup.getContentView().findViewById(R.id.img_view_popup_iv_rotate).performClick();
		// The popup's rotate turns the image's orientation to 90 degrees, separately from the
		// preview's view rotation.
		assertEquals(90, big.getOrientation());
		popup.getContentView().findViewById(R.id.img_view_popup_iv_close).performClick();
		assertFalse(popup.isShowing());
		// Closing the popup also clears AppUtil's popup-showing flag.
		assertFalse(AppUtil.getInstance().isChkPopShow());
	}

	@Test
	public void libraryPicksArePreviewedAVideoIsSentAndPlayedATooLargeOneIsRefused() throws Exception {
		Backend.signUp("owner");
		Ledge ledge = Backend.ledge("Public", 10.77, 106.70);
		final LedgeDetailsActivity a = open(ledge);
		deviceHandles(a, MediaStore.ACTION_VIDEO_CAPTURE);

		// the camera's video is over 8 MB
		ShadowActivity.IntentForResult capture = attach(a, 1);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			// 9 MB is over the 8 MB limit, so the app refuses the recording.
			out.write(new byte[9 * 1024 * 1024]);
		}
		// Keeping the dialog shown before the result lets assertSame prove that the refusal opened
		// no preview.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(a.getString(R.string.media_choose_too_large), ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());
		// a library item that the media store finds no file for
		ShadowToast.reset();
		shadowOf(a).receiveResult(attach(a, 2).intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(a.getString(R.string.media_choose_too_large), ShadowToast.getTextOfLatestToast());

		// an image chosen from the library, its name without an extension
		File bare = new File(Environment.getExternalStorageDirectory(), "DCIM/image_" + System.nanoTime());
		bare.getParentFile().mkdirs();
		// A file name without an extension is still previewed as an image.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", bare);
		shadowOf(a).receiveResult(attach(a, 2).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bare)));
		Dialog shownImage = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, shownImage.findViewById(R.id.dialog_media_preview_image_content).getVisibility());
		shownImage.findViewById(R.id.dialog_media_preview_iv_close).performClick();
		assertFalse(shownImage.isShowing());

		// a video chosen from the library
		File video = new File(Environment.getExternalStorageDirectory(), "DCIM/video_" + System.nanoTime() + ".mp4");
		// The bytes are random from a fixed seed, so the content is repeatable; they are no real
		// video, which is why the metadata below is supplied by hand.
		byte[] clip = new byte[200000];
		new java.util.Random(9).nextBytes(clip);
		Files.write(video.toPath(), clip);
		// what the device's media framework reads from it: size, length and the middle frame
		String path = video.getPath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		// The frame is at 2,000,000 microseconds, that is 2 s, the middle of the 4000 ms length.
		ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		shadowOf(a).receiveResult(attach(a, 2).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

		Dialog preview = ShadowDialog.getLatestDialog();
		VideoView player = (VideoView) preview.findViewById(R.id.dialog_media_preview_video_content);
		assertEquals(View.VISIBLE, player.getVisibility());
		// The preview player points at the picked file's own path.
		assertEquals(path, shadowOf(player).getVideoPath());
		sentWithCaption(a, preview, "a clip");

		Chat stored = ChatTest.saved(ledge, "a clip");
		// The uploaded video is byte for byte the picked clip.
		assertArrayEquals(clip, stored.getParseFile("video").getData());
		assertTrue(stored.getParseFile("videoThumb").getData().length > 0);
		View shown = row(a, 0);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.chat_item_outgoing_uploaded_image).getVisibility());
		// A video row shows both the image view, carrying the thumbnail, and the video marker.
		assertEquals(View.VISIBLE, shown.findViewById(R.id.chat_item_outgoing_uploaded_video).getVisibility());

		// open it: downloaded and played in the app's player dialog
		shown.findViewById(R.id.chat_item_outgoing_uploaded_image).performClick();
		// The player dialog appears only after the download, so the test waits for its video view.
		Await.until("the player", () -> ShadowDialog.getLatestDialog().findViewById(R.id.pop_video_) != null);
		Dialog playing = ShadowDialog.getLatestDialog();
		String played = shadowOf((VideoView) playing.findViewById(R.id.pop_video_)).getVideoURIString();
		// The player is given a local path whose bytes match the clip.
		assertArrayEquals(clip, Files.readAllBytes(new File(played).toPath()));
		playing.findViewById(R.id.pop_video_close).performClick();
		assertFalse(playing.isShowing());

		// a text whose save ends while the library is open: the pick is still previewed
		((EditText) a.findViewById(R.id.f_chat_et_message)).setText("and a photo");
		a.findViewById(R.id.send_button).performClick();
		// The library is opened before the text message's save has finished.
		ShadowActivity.IntentForResult pick = attach(a, 2);
		// Letting every outstanding request finish, without moving the clock, makes the save end
		// while the library is still open.
		Await.drained();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bare)));
		// The pick returned after that still opens a preview.
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_media_preview_image_content).getVisibility());
	}
}
