/*
 * Checks how AdnDataConverter turns a JSON object of analytics signals into an AnalyticsData
 * protobuf. Each test builds the JSON, converts it, decodes the Base64 payload back into the
 * message, and then checks fields together with the list of per-key errors. A value of the wrong
 * type, or one past the Int range, is reported and left at the proto default. Array entries that
 * are not objects are dropped one by one. Keys with no field of their own are gathered into the
 * extra_signals JSON string, except contextsdk_signals, which becomes a Struct.
 */
package adn.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adn.analytics.Analytics.AnalyticsData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AdnDataConverterTest {

    /**
     * Reverses the converter's encoding so the tests can read fields: the result carries the
     * serialized message as standard Base64, which is decoded to bytes and parsed.
     */
    private static AnalyticsData decode(ProtoConversionResult result) throws Exception {
        return AnalyticsData.parseFrom(Base64.getDecoder().decode(result.getProtobufBase64()));
    }

    @Test
    public void typeMismatchesAreListedAndLeaveFieldsUnset() throws Exception {
        // Each wrong value sits beside a correct one of the same kind, so the test shows that one
        // mismatch doesn't stop the rest; for example, boot_time at 3,000,000,000 fits a Long
        // field, while game_count with the same number is past Int's 2,147,483,647.
        JSONObject json = new JSONObject()
                .put("battery", "full")            // Int expected
                .put("ppi", 2.5)                   // Int expected, fractional
                .put("game_count", 3_000_000_000L) // past Int
                .put("gaid", 42)                   // String expected
                .put("boot_time", 3_000_000_000L)  // Long: kept
                .put("token_index", 7)
                .put("rev_gen", new JSONObject().put("fs", 1.5).put("rv", "x"))
                .put("keyboard_lang", new JSONArray().put("en-US").put(5).put("fr"))
                .put("perf_metrics", "not an object");

        ProtoConversionResult result = new AdnDataConverter().convertToProto(json);
        AnalyticsData data = decode(result);

        // The five errors are battery, ppi, game_count, gaid and the nested rv, one each; the
        // number 5 inside keyboard_lang and the non-object perf_metrics are dropped without adding
        // an entry.
        assertEquals(5, result.getErrors().size());
        // Errors are matched by their "key:" prefix, so a nested field is reported under its own
        // name, rv, not under rev_gen.
        for (String key : new String[] {"battery", "ppi", "game_count", "gaid", "rv"}) {
            assertTrue(key + " in " + result.getErrors(),
                    result.getErrors().stream().anyMatch(e -> e.startsWith(key + ":")));
        }
        assertEquals(0, data.getBattery());
        assertEquals(0, data.getPpi());
        assertEquals("", data.getGaid());
        assertEquals(3_000_000_000L, data.getBootTime());
        assertEquals(7, data.getTokenIndex());
        assertEquals(1.5, data.getRevGen().getFs(), 0.0);
        // rv fails on its own: its sibling fs in the same rev_gen object is still set to 1.5.
        assertEquals(0.0, data.getRevGen().getRv(), 0.0);
        // Only the string entries survive, in their order; the number between them is skipped.
        assertEquals(java.util.Arrays.asList("en-US", "fr"), data.getKeyboardLangList());
        assertTrue(!data.hasPerfMetrics());
    }

    @Test
    public void nonObjectArrayEntriesAreListedAndTheOthersConverted() throws Exception {
        // Each array mixes one object with one entry that isn't an object (null, a string or a
        // number), placed first or last, so both positions are covered.
        JSONObject json = new JSONObject()
                .put("last_x_session_desc", new JSONArray().put(JSONObject.NULL).put(new JSONObject().put("placement", "rv")))
                .put("purchase_since_install", new JSONArray().put("gems").put(new JSONObject().put("id", "p1")))
                .put("last_x_assets_downloads_info", new JSONArray().put(new JSONObject().put("date", "d1")).put(3))
                .put("sdk_version", "4.27.0");

        ProtoConversionResult result = new AdnDataConverter().convertToProto(json);
        AnalyticsData data = decode(result);

        // One error for each bad entry, three in all; the error list doubles as the failure
        // message.
        assertEquals(result.getErrors().toString(), 3, result.getErrors().size());
        assertEquals("rv", data.getLastXSessionDescList().get(0).getPlacement());
        // The bad entries are skipped rather than kept as empty messages, so each repeated field
        // holds exactly one element.
        assertEquals(1, data.getLastXSessionDescCount());
        assertEquals("p1", data.getPurchaseSinceInstall(0).getId());
        assertEquals(1, data.getPurchaseSinceInstallCount());
        assertEquals("d1", data.getLastXAssetsDownloadsInfo(0).getDate());
        assertEquals(1, data.getLastXAssetsDownloadsInfoCount());
        assertEquals("4.27.0", data.getSdkVersion());
    }

    @Test
    public void unknownKeysGoToExtraSignalsOnly() throws Exception {
        // With only mapped keys, extra_signals stays at the proto default.
        JSONObject known = new JSONObject().put("sdk_version", "4.27.0").put("test_mode", 1);
        AnalyticsData plain = decode(new AdnDataConverter().convertToProto(known));
        assertEquals("", plain.getExtraSignals());

        // Copies the known JSON through its text so the first object is left as it was, then adds
        // two unmapped keys and a contextsdk_signals object.
        JSONObject json = new JSONObject(known.toString())
                .put("level", "forest")
                .put("nested", new JSONObject().put("a", new JSONArray().put(1)))
                .put("contextsdk_signals", new JSONObject().put("mood", "calm").put("score", 2).put("flags", new JSONArray().put(true)));
        ProtoConversionResult result = new AdnDataConverter().convertToProto(json);
        AnalyticsData data = decode(result);

        // Unmapped keys are not treated as errors.
        assertTrue(result.getErrors().isEmpty());
        JSONObject extra = new JSONObject(data.getExtraSignals());
        // Only the two unmapped keys land in extra_signals: sdk_version and test_mode keep their
        // own fields, and contextsdk_signals goes to its Struct instead of the string.
        assertEquals(2, extra.length());
        assertEquals("forest", extra.getString("level"));
        assertEquals(1, extra.getJSONObject("nested").getJSONArray("a").getInt(0));
        assertEquals("4.27.0", data.getSdkVersion());
        // The Struct keeps JSON types as protobuf Values; the integer 2 comes back as the number
        // 2.0, because Value stores every number as a double.
        assertEquals("calm", data.getContextsdkSignals().getFieldsOrThrow("mood").getStringValue());
        assertEquals(2.0, data.getContextsdkSignals().getFieldsOrThrow("score").getNumberValue(), 0.0);
        assertTrue(data.getContextsdkSignals().getFieldsOrThrow("flags").getListValue().getValues(0).getBoolValue());
    }
}
