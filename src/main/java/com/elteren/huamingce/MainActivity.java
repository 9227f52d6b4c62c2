/*
 * Gates a bundled web app behind a native consent screen and then hosts it in a WebView that
 * serves assets/www under a virtual HTTPS host. onCreate checks the stored consent flag: if it is
 * set, showApp builds the WebView at once; otherwise showNativeConsentScreen is shown, and its
 * agree button stores consent before calling showApp. File inputs in the page go through
 * onShowFileChooser, which may show a permission explanation and ask for camera or media access
 * before opening a system chooser; the picked URIs come back through onActivityResult to the
 * stored callback. Public methods such as payByApp, requestSaveFile and exitFromConsent are native
 * entry points, a Bridge built on this activity is registered with the page as AndroidBridge, and
 * payment outcomes return to the page by calling window.__onPayResult. The consent flag, the
 * current instance and the payment-launch flags are static volatile fields because they are shared
 * across instances and with worker and UI threads.
 */
package com.elteren.huamingce;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Virtual host for the bundled pages: serveAsset answers requests to it from the APK assets,
     * and shouldOverrideUrlLoading keeps navigation to it inside the WebView.
     */
    private static final String HOST = "appassets.local";
    private static final String BASE_URL = "https://" + HOST + "/";

    /**
     * KEY_CONSENTED holds the persisted consent flag, KEY_CONSENT_AT the epoch milliseconds of the
     * last time it was set true, and KEY_COPY an optional JSON string whose fields replace the
     * consent screen's default texts through copyField and copyPointsText.
     */
    private static final String PREFS = "roster_app";
    private static final String KEY_CONSENTED = "consented";
    private static final String KEY_CONSENT_AT = "consented_at";
    private static final String KEY_COPY = "consent_copy";

    /**
     * web stays null until showApp runs, which is why the payment callbacks check it before
     * evaluating script.
     */
    private WebView web;
    /**
     * Holds the page's pending file-chooser callback until finishChooser answers it; each callback
     * must receive one value, so a new chooser request first answers the old one with null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * URI of the temp file handed to the camera app; onActivityResult falls back to it when the
     * camera returns no data.
     */
    private Uri cameraUri;

    /**
     * Request codes used to tell apart the chooser and save results in onActivityResult and the
     * two permission results in onRequestPermissionsResult; they must stay distinct.
     */
    private static final int REQ_CHOOSER = 1001;
    private static final int REQ_CAMERA_PERMISSION = 1002;
    private static final int REQ_SAVE = 1003;
    private static final int REQ_MEDIA_PERMISSION = 1004;

    /**
     * Picker kinds computed by pickerKind from the capture flag and accept types; they pick the
     * permission to request and the mask and tip texts.
     */
    private static final int PICK_PHOTO_CAMERA = 1, PICK_VIDEO_CAMERA = 2, PICK_PHOTO_ALBUM = 3, PICK_VIDEO_ALBUM = 4;
    /**
     * Export payload kept between requestSaveFile and the REQ_SAVE result; the result handler
     * clears all three fields whatever the outcome, and a second save request before the result
     * replaces the first.
     */
    private String pendingSaveData, pendingSaveName, pendingSaveMime;
    /**
     * Wraps the WebView so that permMask can be layered over it; it stays null on the consent
     * screens, where showPermissionMask does nothing.
     */
    private FrameLayout contentRoot;
    private View permMask;
    /**
     * Chooser parameters kept across a permission request so onRequestPermissionsResult can still
     * launch the chooser for the original input.
     */
    private WebChromeClient.FileChooserParams pendingParams;

    // 是否已申请过相机权限
    private boolean cameraAskedOnce = false;

    // 全局同意状态（从 prefs 恢复）
    private static volatile boolean sConsented = false;

    // 当前实例，供微信支付结果回传给页面
    private static volatile MainActivity sCurrent;
    /**
     * Set by payByApp to the appid taken from the WeChat payload, before the WeChat API is
     * registered.
     */
    public static volatile String pendingWxAppId;
    // 兜底：个别机型拉起支付宝后既不回调也没有明确错误，用本标志做"未授权/在途"提示
    private static volatile boolean sPayLaunchPending = false;
    // 拉起支付宝后是否已切到后台（在 onPause 中置位）
    private static volatile boolean sPayLostFocus = false;

    /**
     * These touch only the static flag, not SharedPreferences, so a value set here lasts until the
     * process ends unless prefsSetConsented also runs.
     */
    public void setConsented(boolean v) { sConsented = v; }
    public boolean isConsented() { return sConsented; }

    // ====== 状态（SharedPreferences）======
    private boolean prefsConsented() {
        // Any failure reading preferences counts as not consented, which sends onCreate to the
        // consent screen.
        try { return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_CONSENTED, false); }
        catch (Throwable e) { return false; }
    }
    /**
     * Written with apply, so the disk write is asynchronous; the timestamp is only updated when v
     * is true, so clearing consent keeps the previous time.
     */
    private void prefsSetConsented(boolean v) {
        try {
            SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
            e.putBoolean(KEY_CONSENTED, v);
            if (v) e.putLong(KEY_CONSENT_AT, System.currentTimeMillis());
            e.apply();
        } catch (Throwable ignore) {}
    }

    // ===================== 生命周期：原生授权弹窗为硬门禁 =====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start-up order: if stored consent exists, showApp runs; should it throw, control falls
        // through to the consent screen; if building the consent screen throws, showApp is tried
        // without consent, and if that fails too the activity finishes.
        super.onCreate(savedInstanceState);
        // Set first so deliverWechatResult can reach the newest instance.
        sCurrent = this;
        applyStatusBarColor();
        // 已同意过 → 直接进 App
        if (prefsConsented()) { sConsented = true; try { showApp(""); return; } catch (Throwable t) {} }
        // 未同意：显示原生授权弹窗（硬门禁），失败才退到 WebView
        try { showNativeConsentScreen(); }
        catch (Throwable t) { try { showApp(""); } catch (Throwable t2) { finish(); } }
    }

    // ===== 原生授权弹窗（硬门禁）=====
    private String assetText(String rel, String def) {
        // Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8; a missing
        // file, a read error or empty content all give def.
        try { InputStream in = getAssets().open(rel); java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close();
            String s = new String(bo.toByteArray(), "UTF-8"); return s.isEmpty() ? def : s;
        } catch (Throwable t) { return def; }
    }
    /**
     * Looks key up in the KEY_COPY JSON; no stored JSON, malformed JSON, an absent key or a blank
     * value all return def, so a stored {"title":"  "} still shows the built-in title.
     */
    private String copyField(String key, String def) {
        try { String j = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_COPY, "");
            if (j != null && !j.isEmpty()) { JSONObject o = new JSONObject(j); String v = o.optString(key, "");
                if (v != null && !v.trim().isEmpty()) return v; } } catch (Throwable t) {}
        return def;
    }
    /**
     * Three cases: a non-empty "points" array becomes one line per item, each prefixed "· ", so
     * ["a","b"] gives "· a\n· b"; an empty array gives "" and hides the points; no array, no JSON
     * or a parse error falls back to points.txt in assets, then to the built-in text below.
     */
    private String copyPointsText() {
        try {
            String j = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_COPY, "");
            if (j != null && !j.isEmpty()) { JSONObject o = new JSONObject(j); JSONArray arr = o.optJSONArray("points");
                if (arr != null && arr.length() > 0) { StringBuilder b = new StringBuilder();
                    for (int i = 0; i < arr.length(); i++) { b.append("· ").append(arr.optString(i)).append("\n"); }
                    return b.toString().trim(); }
                if (arr != null) return ""; // 空数组：不显示要点
            }
        } catch (Throwable t) {}
        return assetText("www/consent/points.txt",
            "· 本应用是纯本地工具：你录入的同学 / 朋友资料、照片、视频只保存在你自己的手机里，不上传服务器，我们也无法查看。\n"
            + "· 不读取你的通讯录；点击「相册 / 视频」时申请系统「照片和视频」权限（可只授权部分照片），仅读取你主动选中的文件，不扫描、不上传相册内容。\n"
            + "· 我们不会在同意前申请任何系统权限、初始化任何第三方 SDK 或读取设备标识。\n"
            + "· 本应用集成的第三方 SDK（APP支付客户端SDK、微信OpenSDK Android）的名称、开发者、收集信息范围、目的与隐私政策链接，已在《隐私政策》中逐项公示。").trim();
    }

    /**
     * Builds the consent UI entirely in code, with no WebView; sizes are density-scaled, so pad =
     * 20dp becomes 60 px at density 3. Each call replaces the whole content view, so coming back
     * from the full-text screen rebuilds it with the box unchecked.
     */
    private void showNativeConsentScreen() {
        float d = getResources().getDisplayMetrics().density; int pad = (int)(20*d);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0D1220); root.setPadding(pad, pad, pad, pad);
        TextView t = new TextView(this); t.setText(copyField("title", "隐私政策与用户协议")); t.setTextColor(0xFFE8EDF6); t.setTextSize(20);
        t.setPadding(0,0,0,(int)(10*d)); root.addView(t);
        TextView lead = new TextView(this); lead.setText(copyField("lead", "欢迎使用《花名册》👋 在开始使用前，请阅读并勾选同意以下内容："));
        lead.setTextColor(0xFFC9D2E3); lead.setTextSize(13); root.addView(lead);
        ScrollView sv = new ScrollView(this); LinearLayout in = new LinearLayout(this); in.setOrientation(LinearLayout.VERTICAL);
        TextView pts = new TextView(this); pts.setText(copyPointsText()); pts.setTextColor(0xFF98A4BC); pts.setTextSize(12.5f);
        pts.setLineSpacing(0, 1.35f); pts.setPadding(0,(int)(8*d),0,(int)(8*d)); in.addView(pts);
        // 全文入口：原生文本页，同意前即可随时查看完整隐私政策/用户协议
        LinearLayout links = new LinearLayout(this); links.setOrientation(LinearLayout.HORIZONTAL);
        // Both full-text buttons replace this screen with showPolicyTextScreen, whose back button
        // rebuilds it.
        Button lp = new Button(this); lp.setText("查看《隐私政策》全文"); lp.setTextSize(12);
        lp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showPolicyTextScreen("www/consent/privacy.txt", "《隐私政策》全文"); } });
        Button lt = new Button(this); lt.setText("查看《用户协议》全文"); lt.setTextSize(12);
        lt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showPolicyTextScreen("www/consent/terms.txt", "《用户协议》全文"); } });
        links.addView(lp, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        links.addView(lt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        in.addView(links);
        CheckBox cb = new CheckBox(this); cb.setText(copyField("checkText", "我已阅读并同意《用户协议》与《隐私政策》"));
        cb.setTextColor(0xFFE8EDF6); cb.setTextSize(13.5f); cb.setPadding(0,(int)(12*d),0,0); in.addView(cb);
        TextView hint = new TextView(this); hint.setText(copyField("hint", "勾选后点「同意并继续」开始使用；不勾选将无法继续。"));
        hint.setTextColor(0xFF98A4BC); hint.setTextSize(12); in.addView(hint);
        sv.addView(in); root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout btns = new LinearLayout(this); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(0,(int)(12*d),0,0);
        // Agree starts disabled and is enabled only while the box is checked, through the listener
        // below.
        final Button agree = new Button(this); agree.setText(copyField("agreeText", "同意并继续")); agree.setEnabled(false);
        Button deny = new Button(this); deny.setText(copyField("denyText", "不同意"));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton cbv, boolean checked) { agree.setEnabled(checked); }
        });
        agree.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The click handler checks the box again rather than relying only on the enabled
            // state.
            if (!cb.isChecked()) return; // 未勾选一律不放行
            // Order matters: the static flag is set before the preference write and before
            // showApp, so payment calls from the page see consent at once; the stored flag makes
            // later launches skip this screen, since onCreate calls showApp("") when it is true.
            sConsented = true; prefsSetConsented(true); showApp("?nc=1");
        }});
        deny.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Nothing is stored on refusal, so the next launch shows this screen again; all
            // activities in the affinity finish, and on API 21+ the task is removed from recents
            // too.
            Toast.makeText(MainActivity.this, "需同意《隐私政策》与《用户协议》后才能使用", Toast.LENGTH_LONG).show();
            finishAffinity(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
        }});
        btns.addView(agree, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btns.addView(deny, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(btns);
        TextView foot = new TextView(this);
        // The footer text is fixed here and cannot be replaced through KEY_COPY.
        foot.setText("开发者 / 运营者：示例科技有限公司 · 客服电话 000-0000000 · support@mail.example\n"
            + "隐私政策与用户协议 v3.1（更新日期 2026年9月22日）· 在线永久地址 https://policy.example/roster/dev\n"
            + "本弹窗、应用内「设置 → 查看隐私政策」与上述在线地址内容完全一致");
        foot.setTextColor(0xFF7C879B); foot.setTextSize(11); foot.setPadding(0,(int)(10*d),0,0); root.addView(foot);
        setContentView(root);
    }

    // 原生全文阅读页：纯 TextView，不经 WebView，同意前即可查看完整协议
    private void showPolicyTextScreen(String relPath, String title) {
        // Shows a policy text asset as plain TextView content, with a fallback message when the
        // asset is missing or empty; back rebuilds the consent screen rather than popping a stack.
        float d = getResources().getDisplayMetrics().density; int pad = (int)(20*d);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0D1220); root.setPadding(pad, pad, pad, pad);
        TextView t = new TextView(this); t.setText(title); t.setTextColor(0xFFE8EDF6); t.setTextSize(18); root.addView(t);
        ScrollView sv = new ScrollView(this); TextView body = new TextView(this);
        body.setText(assetText(relPath, "内容加载失败，请稍后重试。")); body.setTextColor(0xFFC9D2E3); body.setTextSize(13); body.setLineSpacing(0, 1.4f);
        sv.addView(body); root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button back = new Button(this); back.setText("返回"); back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showNativeConsentScreen(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)(10*d); root.addView(back, lp);
        setContentView(root);
    }

    // 内嵌 WebView，通过虚拟主机 appassets.local 加载 assets/www
    private void showApp(String query) {
        // Creates a new WebView each call, with JavaScript and DOM storage on because the bundled
        // page relies on script and local storage to run.
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);        // 关闭 file://，资源由 shouldInterceptRequest 提供
        s.setAllowContentAccess(true);
        s.setSupportMultipleWindows(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Lets media in the page start playing without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);

        web.setWebViewClient(new WebViewClient() {
            // Only http and https URLs on HOST, and schemes other than http, https and tel, are
            // left for the WebView to load; http or https links to any other host go to an
            // external app, and tel opens the dialer. When no app can handle the intent, the error
            // is swallowed and the navigation still stays cancelled.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                Uri u = Uri.parse(url);
                String sc = u.getScheme();
                // 站内虚拟主机交给 WebView（走 shouldInterceptRequest）
                if ("http".equals(sc) || "https".equals(sc)) {
                    if (HOST.equals(u.getHost())) return false;
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {} // 外链用外部浏览器
                    return true;
                }
                if ("tel".equals(sc)) {
                    try { startActivity(new Intent(Intent.ACTION_DIAL, u)); } catch (Exception e) {}
                    return true;
                }
                return false;
            }
            // Every request passes through serveAsset; it returns null for other hosts, which
            // leaves those requests to the WebView's normal loading.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, String url) {
                return serveAsset(url);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Flow: classify the input, then either show a one-line purpose tip and launch the
            // chooser, or show the explanation mask and request a permission; in the latter case
            // true is returned with the callback still pending, and onRequestPermissionsResult
            // launches the chooser later.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                pendingParams = p;
                int kind = pickerKind(p);
                boolean capture = (kind == PICK_PHOTO_CAMERA || kind == PICK_VIDEO_CAMERA);
                // 仅当确实要触发系统权限框、尚无权限时才弹说明遮罩；已授权则零遮罩直接出图
                boolean needDialog = false;
                // Runtime permission checks exist only on API 23+; below that needDialog stays
                // false, the tip shows and the chooser launches directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (capture) needDialog = !(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                    else needDialog = !hasAnyPermission(mediaPermissions(kind));
                }
                if (!needDialog) showTopPurpose(kind); // 无需系统权限框时，顶部提示一行本次用途
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The camera permission is needed only for capture kinds; gallery kinds go
                    // through the media permission branch instead.
                    if (capture && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        cameraAskedOnce = true;
                        showPermissionMask(kind);
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
                        return true;
                    }
                    // 相册 / 视频：尚无读权限时先申请
                    if (!capture) {
                        String[] mp = mediaPermissions(kind);
                        // For gallery kinds, any one granted permission in the set is enough, so
                        // partial photo access on API 34+ skips the request.
                        if (!hasAnyPermission(mp)) {
                            showPermissionMask(kind);
                            requestPermissions(mp, REQ_MEDIA_PERMISSION);
                            return true;
                        }
                    }
                }
                launchChooser(p, capture);
                return true;
            }
        });

        // The page's scripts reach this Bridge, built on this activity, as window.AndroidBridge.
        web.addJavascriptInterface(new Bridge(this), "AndroidBridge");

        // 外层 FrameLayout 用于叠加权限说明遮罩
        contentRoot = new FrameLayout(this);
        // The WebView fills the frame; a permission mask added later is placed above it.
        contentRoot.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(contentRoot);

        // The query is appended as given, so "" loads plain index.html and "?nc=1" loads
        // index.html?nc=1; serveAsset ignores the query when finding the file.
        web.loadUrl(BASE_URL + "index.html" + (query == null ? "" : query));
    }

    // 支付进行中切到后台，说明支付宝已被拉起
    @Override
    protected void onPause() {
        // While an Alipay launch is pending, leaving the foreground is taken as proof the payment
        // app came up, which stops both delayed checks in payByApp from acting.
        super.onPause();
        if (sPayLaunchPending) sPayLostFocus = true;
    }

    // 选图类型：由 capture 与 accept 类型决定 拍照 / 录像 / 相册 / 视频
    private int pickerKind(WebChromeClient.FileChooserParams p) {
        boolean cap = p.isCaptureEnabled();
        boolean video = false;
        try { String[] at = p.getAcceptTypes();
            if (at != null) for (String t : at) { if (t != null && t.startsWith("video")) { video = true; break; } }
        } catch (Throwable t) {}
        if (cap && video) return PICK_VIDEO_CAMERA;
        if (cap) return PICK_PHOTO_CAMERA;
        if (video) return PICK_VIDEO_ALBUM;
        return PICK_PHOTO_ALBUM;
    }

    // 申请系统权限时覆盖在页面上的说明卡片；系统对话框仍由系统呈现
    private void showPermissionMask(int kind) {
        // Any existing mask is removed first, so at most one overlay is present; without
        // contentRoot nothing is shown, and any error only means no mask.
        try {
            hidePermissionMask();
            if (contentRoot == null) return;
            float d = getResources().getDisplayMetrics().density;
            FrameLayout mask = new FrameLayout(this);
            mask.setBackgroundColor(0xD9000000);
            // A clickable mask takes all touches, so the page beneath cannot be used while the
            // system permission dialog is pending.
            mask.setClickable(true);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFFFFFFF); bg.setCornerRadius(16 * d);
            card.setBackground(bg);
            int pad = (int) (18 * d);
            card.setPadding(pad, pad, pad, pad);

            TextView title = new TextView(this);
            // Only the two album kinds get the photos-and-videos title; both camera kinds get the
            // camera title.
            title.setText(kind == PICK_VIDEO_ALBUM || kind == PICK_PHOTO_ALBUM ? "权限申请说明 · 照片和视频" : "权限申请说明 · 相机");
            title.setTextColor(0xFF1C2433); title.setTextSize(16); title.setTypeface(null, Typeface.BOLD);
            card.addView(title);
            TextView detail = new TextView(this);
            detail.setText(permissionPurposeDetail(kind));
            detail.setTextColor(0xFF3A4453); detail.setTextSize(13);
            detail.setLineSpacing(0, 1.45f); detail.setPadding(0, (int) (10 * d), 0, 0);
            card.addView(detail);
            TextView hint = new TextView(this);
            hint.setText("接下来系统会弹出权限询问，请选择「允许」或「拒绝」。\n拒绝不影响查看、编辑与导出，您也可以改用系统文件选择器选择已有文件。");
            hint.setTextColor(0xFF7C879B); hint.setTextSize(12); hint.setPadding(0, (int) (10 * d), 0, 0);
            card.addView(hint);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Places the card 22dp from each side and 90dp from the top, with its height wrapping
            // the text.
            lp.setMargins((int) (22 * d), (int) (90 * d), (int) (22 * d), 0);
            mask.addView(card, lp);
            contentRoot.addView(mask, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            permMask = mask;
        } catch (Throwable t) {}
    }
    /**
     * The reference is cleared even if removal fails, so a later show starts fresh.
     */
    private void hidePermissionMask() {
        try { if (permMask != null && contentRoot != null) contentRoot.removeView(permMask); } catch (Throwable t) {}
        permMask = null;
    }

    // 选相册所需的读权限（按系统版本区分）
    private String[] mediaPermissions(int kind) {
        // API 34+ adds READ_MEDIA_VISUAL_USER_SELECTED so a partial grant of chosen items counts;
        // API 33 uses the single granular permission; older versions use READ_EXTERNAL_STORAGE for
        // every kind. Only PICK_VIDEO_ALBUM maps to video, so every other kind gets the image
        // permission.
        boolean video = (kind == PICK_VIDEO_ALBUM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return video ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}
                         : new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return video ? new String[]{Manifest.permission.READ_MEDIA_VIDEO}
                         : new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }
    /**
     * True below API 23, where runtime permissions do not exist; otherwise true as soon as one
     * permission in the array is granted, and false for an empty array.
     */
    private boolean hasAnyPermission(String[] perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String p : perms) { try { if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) return true; } catch (Throwable t) {} }
        return false;
    }

    private void showTopPurpose(int kind) { showTopTip(pickerPurpose(kind)); }
    /**
     * Shows a long toast near the top, offset 56dp down; any error means no tip.
     */
    private void showTopTip(String msg) {
        try { Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG); t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (56 * getResources().getDisplayMetrics().density)); t.show(); } catch (Throwable t) {}
    }

    /**
     * If no activity can take the chooser intent, or building it throws, the callback is answered
     * with null so the page is not left waiting.
     */
    private void launchChooser(WebChromeClient.FileChooserParams p, boolean capture) {
        try { startActivityForResult(buildChooser(p, capture), REQ_CHOOSER); }
        catch (Exception e) { Toast.makeText(this, "没有可用的相机或相册应用", Toast.LENGTH_SHORT).show(); finishChooser(null); }
    }
    /**
     * Answers the callback once and clears it, so later calls do nothing until another chooser
     * request arrives.
     */
    private void finishChooser(Uri[] uris) {
        if (filePathCallback != null) { filePathCallback.onReceiveValue(uris); filePathCallback = null; }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] p, int[] r) {
        // The media grant is checked again with hasAnyPermission rather than read from r, so
        // partial access counts as granted; the chooser opens either way because
        // ACTION_GET_CONTENT works without the read permission.
        if (requestCode == REQ_MEDIA_PERMISSION) {
            hidePermissionMask();
            // 收起说明遮罩；无论是否授权都拉起系统选择器
            boolean ok = hasAnyPermission(p);
            if (ok) showTopTip("已获得「照片和视频」权限，仅读取你选中的文件");
            else showTopTip("未授予相册权限，仍可通过系统文件选择器选择文件");
            launchChooser(pendingParams, false);
            return;
        }
        if (requestCode == REQ_CAMERA_PERMISSION) {
            hidePermissionMask();
            // An empty result array, which occurs when the request is interrupted, is treated as
            // denied; denial falls back to the chooser without a capture option.
            boolean ok = (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED);
            if (!ok) {
                showTopTip("未授予相机权限，已改为从相册选择；可在系统「设置 → 应用 → 花名册 → 权限」中开启相机");
                launchChooser(pendingParams, false);
            } else {
                showTopTip("相机权限已允许");
                launchChooser(pendingParams, true);
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, p, r);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // On success the decoded payload is written to the chosen document; a cancel or a missing
        // URI writes nothing, and a bad Base64 string or a write error shows a failure toast. The
        // pending fields are cleared in every case.
        if (req == REQ_SAVE) {
            if (res == RESULT_OK && data != null && data.getData() != null && pendingSaveData != null) {
                try {
                    java.io.OutputStream os = getContentResolver().openOutputStream(data.getData());
                    if (os != null) { os.write(Base64.decode(pendingSaveData, Base64.DEFAULT)); os.close();
                        Toast.makeText(this, "已保存：" + pendingSaveName, Toast.LENGTH_SHORT).show();
                    } else Toast.makeText(this, "保存失败：无法写入所选位置", Toast.LENGTH_LONG).show();
                } catch (Exception e) { Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
            }
            pendingSaveData = null; pendingSaveName = null; pendingSaveMime = null;
            return;
        }
        if (req == REQ_CHOOSER) {
            if (res == RESULT_OK) {
                Uri[] result = null;
                // Precedence: clip data first (multiple picks), then the single data URI, then
                // cameraUri for camera apps that return no data; a non-OK result, or an OK result
                // with none of these, answers the page with null.
                if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    int n = data.getClipData().getItemCount();
                    result = new Uri[n];
                    for (int i = 0; i < n; i++) result[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data != null && data.getData() != null) {
                    result = new Uri[]{data.getData()};
                } else if (cameraUri != null) {
                    result = new Uri[]{cameraUri};
                }
                finishChooser(result);
            } else {
                finishChooser(null);
            }
            return;
        }
        super.onActivityResult(req, res, data);
    }

    /**
     * Resets cameraUri so an earlier capture's file is not returned by mistake; the content intent
     * allows any type, narrowed by the page's accept types through EXTRA_MIME_TYPES.
     */
    private Intent buildChooser(WebChromeClient.FileChooserParams p, boolean capture) {
        cameraUri = null;
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType("*/*");
        String[] accept = p.getAcceptTypes();
        if (accept != null && accept.length > 0) content.putExtra(Intent.EXTRA_MIME_TYPES, accept);
        if (p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent[] caps = null;
        if (capture) {
            try {
                boolean wantVideo = false;
                if (accept != null) for (String t : accept) { if (t != null && t.startsWith("video")) { wantVideo = true; break; } }
                // The temp file goes to the app's external Movies or Pictures folder, or to
                // internal storage when that is unavailable; createTempFile puts a random part
                // between prefix and suffix, so repeated captures get distinct files.
                File dir = getExternalFilesDir(wantVideo ? android.os.Environment.DIRECTORY_MOVIES : android.os.Environment.DIRECTORY_PICTURES);
                if (dir == null) dir = getFilesDir();
                if (!dir.exists()) dir.mkdirs();
                File img = File.createTempFile(wantVideo ? "video_" : "photo_", wantVideo ? ".mp4" : ".jpg", dir);
                cameraUri = FileProviderEx.getUriForFile(this, img);
                Intent cap = new Intent(wantVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
                cap.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // For video, a quality extra of 1 asks the camera app for high quality.
                if (wantVideo) cap.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                // The URI grants let the camera app write to and read the file behind cameraUri.
                cap.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                caps = new Intent[]{cap};
            } catch (Exception e) { cameraUri = null; }
        }
        // Without a capture intent the content intent is returned as is; with one, the camera is
        // offered as an extra entry in the chooser.
        if (caps == null) return content;
        Intent chooser = Intent.createChooser(content, "选择图片");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, caps);
        return chooser;
    }

    // ===================== 桥接：支付（微信 / 支付宝，唤醒对应 App）=====================
    public void payByApp(final String channel, final String payload) {
        // Nothing proceeds without consent. For WeChat the payload is a JSON object and only a
        // failed send is reported here; deliverWechatResult is the static path that posts a WeChat
        // outcome to the page. For Alipay the payload is an order string, and the result comes
        // from a worker thread or a timeout.
        if (!sConsented) { payResultMsg(channel, false, "请先阅读并同意《隐私政策》与《用户协议》后再支付"); return; }
        // An app counts as installed only if it has a launch intent, see isAppInstalled.
        if ("wechat".equals(channel)) {
            // 预检：未装微信立即给出明确提示，不要让 H5 一直等到超时
            if (!isAppInstalled("com.tencent.mm")) { payResultMsg("wechat", false, "未检测到微信 App，请先安装微信"); return; }
            try {
                // optString returns "" for missing keys, so a partial payload is still sent; only
                // a payload that is not JSON throws and gets reported as a failure.
                JSONObject o = new JSONObject(payload);
                String appId = o.optString("appid");
                pendingWxAppId = appId;
                IWXAPI api = WXAPIFactory.createWXAPI(this, appId);
                api.registerApp(appId);
                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = o.optString("partnerid");
                req.prepayId = o.optString("prepayid");
                req.packageValue = o.optString("package");
                req.nonceStr = o.optString("noncestr");
                req.timeStamp = o.optString("timestamp");
                req.sign = o.optString("sign");
                // A false return from sendReq means the request was not handed off, so failure is
                // reported at once.
                if (!api.sendReq(req)) payResult("wechat", false);
            } catch (Exception e) { payResult("wechat", false); }
        } else if ("alipay".equals(channel)) {
            // 预检：未装支付宝立即给出明确提示，不要让 H5 一直等到超时
            final String pkg = findAlipayPackage();
            // Both checks end with a message on the page rather than leaving it waiting for a
            // timeout.
            if (pkg == null) { payResultMsg("alipay", false, "未检测到支付宝 App，请先安装支付宝"); return; }
            Toast.makeText(this, "正在拉起支付宝支付（检测到 " + pkg + "）", Toast.LENGTH_SHORT).show();
            // A one-element array lets the worker thread and both delayed runnables share a flag
            // that can change, since lambdas can only capture effectively final variables.
            final boolean[] done = {false}; // 超时守卫：防个别机型既不回调也不报错导致无限转圈
            // 从待签订单串中读取 app_id（参数已 urlencode，按 key 取值后 URL 解码）
            String appIdInOrder = "";
            try {
                // Takes the app_id value from an &-separated order string, at the start or after
                // an &; for "a=1&app_id=12%2B3&b=2" the match is "12%2B3", decoded to "12+3". No
                // match or a decode error leaves "".
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|&)app_id=([^&]+)").matcher(payload);
                if (m.find()) appIdInOrder = java.net.URLDecoder.decode(m.group(1), "UTF-8");
            } catch (Exception ignore) {}
            final String appIdForMsg = appIdInOrder;
            final String appVer = appVersion();
            // 6 秒后仍未切到后台则提示厂商权限设置；60 秒仍未切到后台且无结果则回报超时
            sPayLaunchPending = true;
            sPayLostFocus = false;
            // After 6000 ms with no result and no pause, a hint is shown that fits the device
            // manufacturer; an unknown or null manufacturer gets the generic hint.
            runOnUiThread(() -> getWindow().getDecorView().postDelayed(() -> {
                if (!done[0] && !sPayLostFocus) {
                    String man = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER.toLowerCase();
                    String hint;
                    if (man.contains("xiaomi") || man.contains("redmi"))
                        hint = "系统拦截了拉起支付宝：小米/红米请到 设置→应用设置→应用管理→花名册→权限管理，允许「后台弹出界面」，然后重新点一次支付。";
                    else if (man.contains("huawei") || man.contains("honor"))
                        hint = "系统拦截了拉起支付宝：华为/荣耀请到 设置→应用→应用启动管理→花名册，允许「关联启动」，然后重新点一次支付。";
                    else if (man.contains("vivo") || man.contains("iqoo"))
                        hint = "系统拦截了拉起支付宝：vivo 请到 设置→应用与权限→权限管理→花名册，允许「后台弹出界面」，然后重新点一次支付。";
                    else if (man.contains("oppo") || man.contains("realme") || man.contains("oneplus"))
                        hint = "系统拦截了拉起支付宝：OPPO 请到 设置→应用管理→花名册，允许「关联启动/后台弹出界面」，然后重新点一次支付。";
                    else
                        hint = "系统拦截了拉起支付宝：请到系统设置的「花名册」应用信息页，允许关联启动/后台弹出界面后重试。";
                    Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
                }
            }, 6000));
            // After 60000 ms with no result and no pause, the page gets a failure. Once the payment
            // app has come to the front, the page waits for its answer instead. The order's app_id
            // is included, or a placeholder when none was found.
            runOnUiThread(() -> getWindow().getDecorView().postDelayed(() -> {
                if (!done[0] && !sPayLostFocus) payResultMsg("alipay", false, "支付宝长时间未响应：通常是因为该 App 尚未在支付宝开放平台登记授权（请在开放平台将 APPID " + (appIdForMsg.isEmpty() ? "（订单中未含 app_id）" : appIdForMsg) + " 绑定包名 com.elteren.huamingce 与本应用签名，并签约「APP 支付」）");
            }, 60000));
            // payV2 blocks until the payment app returns, so it runs on its own thread; results
            // are posted back through payResultMsg, which switches to the UI thread.
            new Thread(() -> {
                try {
                    // 使用支付宝线上环境
                    com.alipay.sdk.app.EnvUtils.setEnv(com.alipay.sdk.app.EnvUtils.EnvEnum.ONLINE);
                    java.util.Map<String, String> result = new com.alipay.sdk.app.PayTask(MainActivity.this).payV2(payload, true);
                    // The flags are cleared before reporting, so the delayed checks stay quiet
                    // once a result or error exists.
                    done[0] = true;
                    sPayLaunchPending = false;
                    if (result == null) { payResultMsg("alipay", false, "支付宝未返回结果"); return; }
                    String st = result.get("resultStatus"), memo = result.get("memo");
                    String m = mapAlipayStatus(st);
                    // Only "9000" counts as success; other codes are mapped to text, with the memo
                    // appended after a colon when present, so "6001" with memo "x" gives
                    // "用户取消支付：x".
                    if ("9000".equals(st)) payResultMsg("alipay", true, null);
                    else payResultMsg("alipay", false, m + (memo == null || memo.isEmpty() ? "" : "：" + memo));
                } catch (Throwable t) {
                    done[0] = true;
                    sPayLaunchPending = false;
                    // Errors from the payment SDK become a failure message carrying the exception
                    // class, its message and the app version.
                    payResultMsg("alipay", false, "支付组件异常：" + t.getClass().getSimpleName() + "：" + (t.getMessage() == null ? "无详细信息" : t.getMessage()) + "（App 版本 " + appVer + "）");
                }
            }).start();
        }
    }

    // 支付宝 resultStatus → 用户可读中文
    private String mapAlipayStatus(String status) {
        // Known result codes map to fixed texts; null gives the no-result text, and any other code
        // gives the generic text followed by the code.
        if (status == null) return "支付宝未返回结果";
        switch (status) {
            case "9000": return "支付成功";
            case "8000": return "支付结果确认中";
            case "6004": return "订单已支付但确认中";
            case "6001": return "用户取消支付";
            case "6002": return "网络异常，请重试";
            case "4001": return "订单参数错误，无法拉起支付（请在开放平台核对 APPID 与所填密钥是否为一对）";
            case "4004": return "应用未授权，无法拉起支付：请在支付宝开放平台将该应用（APPID 与订单一致）绑定包名 com.elteren.huamingce 与本应用签名，并签约「APP 支付」";
            case "5000": return "重复请求或订单已失效";
            default: return "支付宝返回码 " + status;
        }
    }
    /**
     * Same as payResultMsg with no message text.
     */
    public void payResult(final String channel, final boolean ok) { payResultMsg(channel, ok, null); }
    public void payResultMsg(final String channel, final boolean ok, final String msg) {
        sPayLaunchPending = false; // 已收到结果，取消"未授权"兜底提示的判定
        // JSONObject.quote makes JS string literals for the message and channel, and a null
        // message becomes an empty string; the third argument is null on this path because no
        // error code exists.
        final String m = JSONObject.quote(msg == null ? "" : msg);
        final String c = JSONObject.quote(channel);
        // evaluateJavascript must run on the UI thread, and this method is also called from the
        // Alipay worker thread.
        runOnUiThread(() -> {
            if (web == null) return;
            web.evaluateJavascript("window.__onPayResult && window.__onPayResult(" + c + ", " + ok + ", null, " + m + ")", null);
        });
    }

    // 不同意：关闭应用退出
    public void exitFromConsent() {
        // The page is blanked first; the stored consent flag is left unchanged.
        try { if (web != null) web.loadUrl("about:blank"); } catch (Exception ignore) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask(); // 不同意=完全退出，任务列表移除
        finishAffinity();
    }
    // 支付可用性预检
    private boolean isAppInstalled(String pkg) {
        // Any lookup error counts as not installed.
        try { return getPackageManager().getLaunchIntentForPackage(pkg) != null; } catch (Exception e) { return false; }
    }
    // 探测已安装的支付宝包名（国内版 / 国际版）
    private String findAlipayPackage() {
        // Candidates are checked in order and the first installed one is returned; the result is
        // used only for the presence check and the toast text.
        String[] cands = {"com.eg.android.AlipayGphone", "com.eg.android.AlipayGphoneRC", "hk.alipay.wallet", "hk.alipay.walletRC"};
        for (String p : cands) if (isAppInstalled(p)) return p;
        return null;
    }
    // 当前 App 版本号（用于支付报错排错）
    private String appVersion() {
        // "?" marks a failed lookup in error messages.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return "?"; }
    }
    // 静态回传微信支付结果给当前页面
    public static void deliverWechatResult(final boolean ok, final int errCode, final String msg) {
        // Uses the newest instance recorded in sCurrent; it does nothing when there is no instance
        // or its WebView has not been built yet. errCode goes to the page as the third argument.
        final MainActivity a = sCurrent;
        if (a == null) return;
        final String m = JSONObject.quote(msg == null ? "" : msg);
        a.runOnUiThread(() -> {
            if (a.web == null) return;
            a.web.evaluateJavascript("window.__onPayResult && window.__onPayResult('wechat', " + ok + ", " + errCode + ", " + m + ")", null);
        });
    }

    // ===================== 桥接：保存导出文件 =====================
    public void requestSaveFile(String name, String mime, String dataBase64) {
        // The payload is stored before the document picker opens because the REQ_SAVE result
        // writes it; if no app can create documents, the fallback share runs instead.
        pendingSaveData = dataBase64;
        pendingSaveName = name;
        pendingSaveMime = mime;
        try {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(mime);
            i.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(i, REQ_SAVE);
        } catch (Exception e) {
            fallbackShareFile(name, mime, dataBase64);
        }
    }

    private void fallbackShareFile(String name, String mime, String dataBase64) {
        try {
            // Writes the decoded bytes to an "exports" folder in app-specific external storage
            // under the given name, replacing any file with that name, then offers it through
            // ACTION_SEND with a read grant.
            File dir = new File(getExternalFilesDir(null), "exports");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(out);
            fos.write(Base64.decode(dataBase64, Base64.DEFAULT));
            fos.close();
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType(mime);
            it.putExtra(Intent.EXTRA_STREAM, FileProviderEx.getUriForFile(this, out));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(it, "保存 / 发送文件"));
            Toast.makeText(this, "已生成文件，请选择保存位置", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "导出失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ===================== 状态栏（浅色/深色自适应）=====================
    private void applyStatusBarColor() {
        // Nothing changes below API 21; the bar color follows night mode, and on API 23+ the
        // light-status-bar flag is set or cleared so icons stay visible on a light or dark bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        boolean dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        getWindow().setStatusBarColor(dark ? 0xFF0D1220 : 0xFFF2F4F9);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View dv = getWindow().getDecorView();
            int flags = dv.getSystemUiVisibility();
            dv.setSystemUiVisibility(dark ? (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                                          : (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        }
    }

    // ===================== assets/www → WebView =====================
    private WebResourceResponse serveAsset(String urlStr) {
        if (urlStr == null) return null;
        Uri u = Uri.parse(urlStr);
        if (!HOST.equals(u.getHost())) return null;
        String path = u.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) path = "/index.html";
        if (path.contains("..")) return text404();
        String mime = guessMime(path);
        try {
            InputStream is = getAssets().open("www" + path);
            boolean text = mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript");
            return new WebResourceResponse(mime, text ? "UTF-8" : null, is);
        } catch (Exception e) {
            return text404();
        }
    }

    /**
     * Uses the constructor that carries a status code and reason, with the body "404".
     */
    private static WebResourceResponse text404() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                new java.io.ByteArrayInputStream("404".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The extension after the last dot is lower-cased and looked up in MimeTypeMap first, so
     * "/a/b.CSS" is resolved as "css"; js, mjs and webmanifest have fallbacks, and a path without
     * a dot or an unknown extension gives application/octet-stream.
     */
    static String guessMime(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) return "application/octet-stream";
        String ext = path.substring(dot + 1).toLowerCase();
        String m = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (m != null) return m;
        if ("js".equals(ext) || "mjs".equals(ext)) return "application/javascript";
        if ("webmanifest".equals(ext)) return "application/manifest+json";
        return "application/octet-stream";
    }

    // ===== 原生权限说明文案 =====
    private String pickerPurpose(int kind) {
        // One-line tip for the chosen kind, shown when no permission dialog is needed; unknown
        // kinds get the photo album text.
        switch (kind) {
            case PICK_PHOTO_CAMERA: return "相机权限用途：拍摄照片并保存到本机，不会上传";
            case PICK_VIDEO_CAMERA: return "相机权限用途：录制视频并保存到本机，不会上传";
            case PICK_VIDEO_ALBUM:  return "视频访问用途：仅读取你选中的视频，不扫描相册、不上传";
            case PICK_PHOTO_ALBUM:
            default:                return "相册访问用途：仅读取你选中的照片，不扫描相册、不上传";
        }
    }
    private String permissionPurposeDetail(int kind) {
        // Multi-line text for the permission mask card; unknown kinds get the photo album text,
        // the same default as pickerPurpose.
        switch (kind) {
            case PICK_PHOTO_CAMERA:
                return "权限名称：相机（CAMERA）\n使用目的：拍摄照片并保存到你的手机本机\n使用场景：仅在你点击「拍照」时申请并调用\n拒绝后的影响：不能即时拍照，仍可从系统文件选择器选择已有照片，其他功能不受影响";
            case PICK_VIDEO_CAMERA:
                return "权限名称：相机（CAMERA）\n使用目的：录制视频并保存到你的手机本机\n使用场景：仅在你点击「录像」时申请并调用\n拒绝后的影响：不能即时录像，仍可从系统文件选择器选择已有视频，其他功能不受影响";
            case PICK_VIDEO_ALBUM:
                return "权限名称：照片和视频（读取视频）\n使用目的：读取你主动选中的视频，用于保存到本机花名册\n使用场景：仅在你点击「视频（可多选）」时申请并调用\n拒绝后的影响：仍可通过系统文件选择器选择视频，其他功能不受影响；本应用不扫描相册、不上传任何文件";
            case PICK_PHOTO_ALBUM:
            default:
                return "权限名称：照片和视频（读取照片）\n使用目的：读取你主动选中的照片，用于保存到本机花名册\n使用场景：仅在你点击「相册（可多选）」时申请并调用\n拒绝后的影响：仍可通过系统文件选择器选择照片，其他功能不受影响；本应用不扫描相册、不上传任何文件";
        }
    }
}
