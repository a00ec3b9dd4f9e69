package com.fenrozo.epx.list;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the value that an NFC tag adds to a list, as the "nfc_value_source" preference says.
 */
public class NfcTagHelper {
    /** Technology class names, as Tag.getTechList gives them, mapped to readable names. */
    public static final Map<String, String> TECH_NAMES = new HashMap<>();

    static {
        for (String name : new String[]{"IsoDep", "MifareClassic", "MifareUltralight", "Ndef",
                "NdefFormatable", "NfcA", "NfcB", "NfcBarcode", "NfcF", "NfcV"}) {
            TECH_NAMES.put("android.nfc.tech." + name, name);
        }
    }

    /**
     * Returns the text stored on the tag when source is other than "tag_id" and the tag holds
     * one, otherwise the tag id in hex; null when the tag has neither.
     */
    public static String readValue(Intent intent, String source) {
        if (!"tag_id".equals(source)) {
            String text = readText(intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
            if (text != null)
                return text;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] id = tag == null ? null : tag.getId();
        if (id == null || id.length == 0)
            return null;
        StringBuilder hex = new StringBuilder();
        for (byte b : id)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** The first well-known text record of the messages, or null. */
    private static String readText(Parcelable[] messages) {
        if (messages == null)
            return null;
        for (Parcelable message : messages) {
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                        && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    // Status byte: bit 7 set for UTF-16, low six bits the language code length.
                    byte[] payload = record.getPayload();
                    int languageLength = payload[0] & 0x3f;
                    return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                            (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
