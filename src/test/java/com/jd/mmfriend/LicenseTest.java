/*
 * Checks the trial licence, recommending the app, the purchase and history screens, chat sharing,
 * request signing and the licence and Base64 helpers. Every test starts from storage emptied by
 * Device.prepare and a main screen reached through Device.start. The licence file is read back
 * through PathCipher.decodePath one line at a time. Plans are published through PlanTest's
 * helpers, each with its own picture. Refused publishes lead first to a recommendation dialog,
 * whose share is started for result, and later to FriendBuy.
 */
package com.jd.mmfriend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.mmfriend.ui.AddContent;
import com.jd.mmfriend.ui.BuyHistory;
import com.jd.mmfriend.ui.FriendBuy;
import com.jd.mmfriend.ui.MainActivity;
import com.jd.pay.PayRequestBuilder;
import com.jd.util.Base64Codec;
import com.jd.util.FileUtil;
import com.jd.util.LicenseManager;
import com.jd.util.PathCipher;
import com.jd.util.ShareHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The free trial, recommending the app, buying and the purchase history. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	MainActivity main;
	/**
	 * Counts this test's plans, so that each plan and its picture get distinct names; Files.copy
	 * in Device.picture throws when the target already exists.
	 */
	int plans;

	@Before
	public void setUp() {
		Device.prepare();
		main = Device.start();
	}

	/** The licence file, decoded line by line. */
	static List<String> licence() {
		List<String> lines = new ArrayList<>();
		// The file is named after the last six digits of the device id that Device.prepare sets.
		for (String line : Device.lines(new File(FileUtil.getFolderPath(".author"), "234567.jdaut"))) {
			lines.add(PathCipher.decodePath(line));
		}
		return lines;
	}

	/** Composes a plan with a picture and a schedule, then presses publish. */
	AddContent publish() {
		plans++;
		AddContent add = PlanTest.compose(main, "plan " + plans,
				Arrays.asList(Device.picture("DCIM", "t" + plans + ".jpg")));
		PlanTest.publishWithDefaultSchedule(add);
		return add;
	}

	/** Uses up the trial's uses, then recommends the app when asked; returns the share. */
	Intent useUpAndRecommend(int uses) {
		// Each of these publishes uses up one free use; the publish after them is refused.
		for (int i = 0; i < uses; i++) {
			publish();
		}
		int published = new File(FileUtil.getFolderPath("plan")).list().length;
		AddContent add = publish();
		assertEquals("nothing is published without a use", published,
				new File(FileUtil.getFolderPath("plan")).list().length);
		assertTrue(Device.message().startsWith("您的免费发布次数已用完"));
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// Pressing the positive button starts the share for a result, with request code 8.
		// Answering RESULT_OK tells the screen that the share went through.
		ShadowActivity.IntentForResult share = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(8, share.requestCode);
		shadowOf(add).receiveResult(share.intent, Activity.RESULT_OK, null);
		// The started intent wraps the share intent, which is returned here.
		return share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void trialUsesRecommendationsThenThePurchaseScreen() {
		// On a fresh install the third field is 5 and the fourth is 2.
		assertEquals(Arrays.asList("1.0", "FREE", "5", "2"), licence());

		Intent share = useUpAndRecommend(5);
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
		List<Uri> pictures = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Five pictures are shared, one per plan published in the round, and each file is
		// non-empty.
		assertEquals(5, pictures.size());
		for (Uri picture : pictures) {
			assertTrue(new File(picture.getPath()).length() > 0);
		}
		// After a recommendation the third field is back at 5 and the fourth drops by one.
		assertEquals(Arrays.asList("1.0", "FREE", "5", "1"), licence());

		useUpAndRecommend(5);
		assertEquals(Arrays.asList("1.0", "FREE", "5", "0"), licence());

		for (int i = 0; i < 5; i++) {
			publish();
		}
		AddContent add = publish();
		assertEquals(FriendBuy.class.getName(),
				shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		// Only 5 + 5 + 5 = 15 plans were published; the sixteenth publish opened FriendBuy
		// instead.
		assertEquals(15, new File(FileUtil.getFolderPath("plan")).list().length);
	}

	@Test
	public void purchaseStopsAtThePaymentThatTheHiddenSettingsLeaveUnset() {
		Device.entry(main, R.id.catBuy);
		FriendBuy buy = Device.next(main, FriendBuy.class);
		Device.click(buy, R.id.btnPay);
		// With the ask field empty, pay shows a dialog with an empty message.
		assertEquals("", Device.message());

		((EditText) buy.findViewById(R.id.txtAsk)).setText(PathCipher.encodePath("JD9Friend"));
		Device.click(buy, R.id.btnPay);
		assertEquals("", Device.message());
		// Even with this text, pay starts no activity and the screen stays open; cancel finishes
		// it.
		assertNull(shadowOf(buy).getNextStartedActivity());
		assertFalse(buy.isFinishing());
		Device.click(buy, R.id.btnCancel);
		assertTrue(buy.isFinishing());
	}

	@Test
	public void historyListsRecordsNewestFirstAndSendsOneAsText() throws Exception {
		// Each record has four fields joined by '|' and is stored encoded.
		String older = PathCipher.encodePath("授权许可费|a|10|1700000000000");
		String newer = PathCipher.encodePath("授权许可费|b|20|1800000000000");
		Files.write(new File(FileUtil.getFolderPath("buy"), "friend.jdbuy").toPath(), Arrays.asList(older, newer));
		Device.entry(main, R.id.catHistory);
		BuyHistory history = Device.next(main, BuyHistory.class);
		ListView list = history.findViewById(R.id.lst);
		assertEquals(2, list.getAdapter().getCount());
		TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.txtInfo);
		// The newer record comes first, with its amount shown as a float, 20.0.
		assertTrue(first.getText().toString().startsWith("授权许可费  20.0  "));

		list.getAdapter().getView(0, null, list).findViewById(R.id.txtSend).performClick();
		Intent chooser = shadowOf(history).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", send.getComponent().getClassName());
		// The sent text is the record exactly as it is stored, still encoded.
		assertEquals(newer, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void chatShareRefusesNothingAndTextWithPictures() {
		// Empty text with no pictures is refused, and so is text together with a picture. In both
		// cases nothing is started.
		ShareHelper.shareToChat(main, "t", "", new ArrayList<String>(), -1);
		assertEquals("没有要发送的内容", Device.message());
		ShareHelper.shareToChat(main, "t", "text", Arrays.asList(Device.picture("DCIM", "x.jpg")), -1);
		assertEquals("不能文字和图片同时发送", Device.message());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void signedRequestVerifiesWithThePublicKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		// getEncoded gives the private key in PKCS#8 form, which is Base64-encoded here as the
		// signer's input.
		String privateKey = Base64Codec.encode(keys.getPrivate().getEncoded());
		Map<String, String> params = PayRequestBuilder.buildPayParams("app-1", true, 9.9f);
		assertEquals("RSA2", params.get("sign_type"));
		// The amount 9.9f appears in the business content as the string "9.9".
		assertTrue(params.get("biz_content").contains("\"total_amount\":\"9.9\""));
		assertTrue(PayRequestBuilder.buildUrlQuery(params).contains("method=alipay.trade.app.pay"));

		// Rebuilds the signed content: keys sorted by TreeMap and joined as key=value with '&',
		// values not URL-encoded. Example: {b=2, a=1} gives "a=1&b=2".
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
			content.append(content.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		for (boolean sha256 : new boolean[] {true, false}) {
			String sign = PayRequestBuilder.sign(params, privateKey, sha256);
			assertTrue(sign.startsWith("sign="));
			// sign returns "sign=" followed by the URL-encoded Base64 signature; substring(5)
			// drops the prefix before both decodings.
			byte[] signature = Base64Codec.decode(URLDecoder.decode(sign.substring(5), "UTF-8"));
			// true is checked with SHA256WithRSA and false with SHA1WithRSA.
			Signature verifier = Signature.getInstance(sha256 ? "SHA256WithRSA" : "SHA1WithRSA");
			verifier.initVerify(keys.getPublic());
			verifier.update(content.toString().getBytes("UTF-8"));
			assertTrue(verifier.verify(signature));
		}
	}

	@Test
	public void licenceFileRules() {
		// For LIMITED and YEAR, isAllowed and isLicensed come out opposite in every case checked.
		// FREE with 3 gives both true and remaining 0.
		LicenseManager.writeLicense("FREE", 3);
		assertTrue(LicenseManager.isAllowed());
		assertTrue(LicenseManager.isLicensed());
		assertEquals(0f, LicenseManager.readRemaining(), 0f);
		LicenseManager.writeLicense("FREE", 0);
		assertFalse(LicenseManager.isLicensed());

		LicenseManager.writeLicense("LIMITED", 0);
		assertTrue(LicenseManager.isAllowed());
		assertFalse(LicenseManager.isLicensed());
		LicenseManager.writeLicense("LIMITED", 1);
		assertFalse(LicenseManager.isAllowed());
		assertTrue(LicenseManager.isLicensed());
		assertEquals(1f, LicenseManager.readRemaining(), 0f);
		// init runs between the write and the consumption; one use lowers the remaining 1 to 0.8.
		LicenseManager.init();
		LicenseManager.consumeUsage();
		assertEquals(0.8f, LicenseManager.readRemaining(), 0.0001f);

		// For YEAR, 49 still counts as allowed and unlicensed, while 50 flips both answers.
		LicenseManager.writeLicense("YEAR", 49);
		assertTrue(LicenseManager.isAllowed());
		assertFalse(LicenseManager.isLicensed());
		LicenseManager.writeLicense("YEAR", 50);
		assertFalse(LicenseManager.isAllowed());
		assertTrue(LicenseManager.isLicensed());
		assertEquals(50f, LicenseManager.readRemaining(), 0f);

		// With no licence file, the answers are allowed, unlicensed, remaining 0 and nothing
		// remaining.
		new File(FileUtil.getFolderPath(".author"), "234567.jdaut").delete();
		assertTrue(LicenseManager.isAllowed());
		assertFalse(LicenseManager.isLicensed());
		assertEquals(0f, LicenseManager.readRemaining(), 0f);
		assertFalse(LicenseManager.hasRemaining());
	}

	@Test
	public void freeUseIsTakenFromTheTrialCount() {
		// One use on the fresh FREE licence lowers the third field from 5 to 4 and leaves the
		// fourth at 2.
		LicenseManager.consumeUsage();
		assertEquals(Arrays.asList("1.0", "FREE", "4", "2"), licence());
		assertTrue(LicenseManager.hasRemaining());
	}

	@Test
	public void base64RoundTripsWithPaddingAndSpaces() {
		// n from 0 to 49 covers every remainder of n % 3. Example: n = 4 leaves one byte over and
		// gives "==", n = 5 gives "=", n = 6 gives none.
		for (int n = 0; n < 50; n++) {
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++) {
				// The cast wraps values above 127, so negative bytes are covered too.
				data[i] = (byte) (i * 37 + n);
			}
			String text = Base64Codec.encode(data);
			assertArrayEquals(data, Base64Codec.decode(text));
			assertEquals(n % 3 == 1 ? "==" : n % 3 == 2 ? "=" : "",
					text.trim().replaceAll("[^=]", ""));
		}
		// 46 bytes make 16 groups of four, which is 64 characters, plus one space inserted after
		// the 60th character, 65 in all.
		String sixty = Base64Codec.encode(new byte[46]);
		assertEquals(' ', sixty.charAt(60));
		assertEquals(65, sixty.length());
		// Tabs, spaces and newlines are skipped when decoding.
		assertArrayEquals("Man".getBytes(), Base64Codec.decode("\t TWFu\n"));
		try {
			// A character outside the alphabet must throw, with a message that names it.
			Base64Codec.decode("TW!u");
			throw new AssertionError("a character outside the alphabet must fail");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("!"));
		}
	}
}
