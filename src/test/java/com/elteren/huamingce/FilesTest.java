/*
 * Drives MainActivity's file export and file chooser the way the page does. Exports go in through
 * Bridge.requestSaveFile, and picks go through the WebChromeClient's onShowFileChooser with a
 * hand-made FileChooserParams. Answers return by feeding activity results and permission results
 * to the activity. The page's side is the ValueCallback page, which records whether it was
 * answered and with which URIs. The export cases cover the document picker and the share fallback;
 * the pick cases cover the media permissions and the camera.
 */
package com.elteren.huamingce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Exports and photo/video picking, from the page's side of the WebView. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * The UTF-8 bytes of a two-line roster, compared byte for byte after each round trip.
     */
    private final byte[] roster = "张三\n李四\n".getBytes(StandardCharsets.UTF_8);
    private Uri[] picked;
    private boolean answered;
    /**
     * The page's callback: answered tells a null answer apart from no answer at all, and picked
     * holds the last URIs given.
     */
    private final ValueCallback<Uri[]> page = v -> { answered = true; picked = v; };

    private static byte[] read(Activity a, Uri uri) throws Exception {
        // Reads through the content resolver, so a content URI is served by whichever provider
        // owns its authority.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    private void choose(Activity a, boolean capture, int mode, String accept) {
        // Cleared before the call, so a true answered afterwards means this call answered an
        // earlier request that was still open.
        answered = false;
        WebView web = Screens.web(a);
        // Only mode, accept type and capture carry values; the other methods return null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    @Test public void exportWritesDecodedBytesWherePickerChooses() throws Exception {
        MainActivity a = Screens.consentedApp();
        // NO_WRAP gives a single line of Base64, while the share test uses DEFAULT with line
        // breaks, so both forms have to decode.
        Screens.bridge(a).requestSaveFile("花名册.txt", "text/plain", Base64.encodeToString(roster, Base64.NO_WRAP));
        ShadowActivity.IntentForResult save = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("text/plain", save.intent.getType());
        assertEquals("花名册.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(a.getCacheDir(), "chosen.txt");
        // The picker answers with a file URI in the cache directory, so the decoded bytes can be
        // read straight from disk.
        shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertArrayEquals(roster, Files.readAllBytes(chosen.toPath()));
        assertEquals("已保存：花名册.txt", ShadowToast.getTextOfLatestToast());

        // A single Base64 character cannot decode. The failure surfaces only after a location is
        // chosen, as a toast with the failure prefix.
        Screens.bridge(a).requestSaveFile("坏.txt", "text/plain", "A");
        save = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存失败："));
    }

    @Test public void exportWithoutPickerSharesFileFromExports() throws Exception {
        MainActivity a = Screens.consentedApp();
        // checkActivities makes startActivity fail for intents nothing resolves. Together with the
        // registered share sheet, this leaves the chooser as the only intent that can start.
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName sheet = new ComponentName("android", "android.ShareSheet");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(sheet);
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(sheet, chooser);

        Screens.bridge(a).requestSaveFile("roster.txt", "text/plain", Base64.encodeToString(roster, Base64.DEFAULT));
        // Without a picker, the bytes are written under exports/ in the external files directory
        // before the share chooser opens.
        assertArrayEquals(roster, Files.readAllBytes(new File(a.getExternalFilesDir(null), "exports/roster.txt").toPath()));
        assertEquals("已生成文件，请选择保存位置", ShadowToast.getTextOfLatestToast());
        // The started activity is the chooser. The SEND intent it wraps carries the file as a
        // provider URI that reads back the same bytes and reports text/plain.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elteren.huamingce.fileprovider", uri.getAuthority());
        assertArrayEquals(roster, read(a, uri));
        assertEquals("text/plain", a.getContentResolver().getType(uri));
    }

    @Test public void albumPickExplainsAsksThenReturnsEveryPick() {
        MainActivity a = Screens.consentedApp();
        choose(a, false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*");
        assertTrue(Screens.texts(a).contains("权限申请说明 · 照片和视频"));
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        // Asking for photos shows an explanation panel and requests both READ_MEDIA_IMAGES and the
        // user-selected permission in one request.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
            Arrays.asList(ask.requestedPermissions));
        // The permission dialog is itself started for result under the request code. Once it is
        // taken off, nothing else is queued until the answer comes.
        assertEquals(ask.requestCode, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertNull("chooser waits for the answer", shadowOf(a).getNextStartedActivityForResult());

        // Partial access ("select photos") grants only the user-selected permission.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // The results follow the order requested: images denied, user-selected granted. That is
        // enough to close the panel and open the chooser, with a toast saying only chosen files
        // are read.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(Screens.texts(a).contains("权限申请说明"));
        assertEquals("已获得「照片和视频」权限，仅读取你选中的文件", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // GET_CONTENT carries the accept type as EXTRA_MIME_TYPES and allows multiple selection
        // because the mode was MODE_OPEN_MULTIPLE.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertArrayEquals(new String[]{"image/*"}, chooser.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(chooser.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri one = Uri.parse("content://media/external/images/media/1"), two = Uri.parse("content://media/external/images/media/2");
        // Several picks come back as ClipData rather than as the intent's data, and both URIs must
        // reach the page in order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{one, two}, picked);

        // With user-selected access already granted, video goes straight to the chooser with an
        // explanatory toast and no panel.
        choose(a, false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "video/*");
        assertFalse("partial access is enough", Screens.texts(a).contains("权限申请说明"));
        assertEquals("视频访问用途：仅读取你选中的视频，不扫描相册、不上传", ShadowToast.getTextOfLatestToast());
        chooser = shadowOf(a).getNextStartedActivityForResult();
        // A cancel still answers the page, with null, so the page's pending chooser gets its
        // answer.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(picked);
    }

    @Test public void captureWritesThroughProviderAndDeniedCameraFallsBackToPicking() throws Exception {
        MainActivity a = Screens.consentedApp();
        // Capture with an image type asks for CAMERA behind its own panel.
        choose(a, true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        assertTrue(Screens.texts(a).contains("权限申请说明 · 相机"));
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.requestedPermissions);
        // With the camera denied, the page still gets an ordinary GET_CONTENT picker.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA granted, a new request first answers the picker left open above. It then
        // starts a chooser whose first initial intent is IMAGE_CAPTURE.
        choose(a, true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        assertTrue("the earlier chooser is answered", answered);
        answered = false;
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture output is a provider URI; writing a few bytes through the content resolver
        // plays the camera's part.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.elteren.huamingce.fileprovider", out.getAuthority());
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        try (OutputStream os = a.getContentResolver().openOutputStream(out)) { os.write(photo); }
        // RESULT_OK with no data intent means the capture, so the page gets the output URI itself,
        // which reads back what was written.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, picked);
        assertArrayEquals(photo, read(a, out));
    }
}
