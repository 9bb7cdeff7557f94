/*
 * Holds one operator's provisioning settings as public fields that are filled by parse and moved
 * between objects by copyFrom. parse starts from a fresh default object and passes each trimmed
 * key and value to set. set picks the field by an exact, case-sensitive key and converts the value
 * with list, num or lnum. When a key repeats, the later line wins. reset goes through copyFrom
 * with a new default object, so a shared instance returns to its defaults in place.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The operator's configuration as the provisioning server answers it (plain-text key=value
 * lines, split at the first '='). StunTask saves it serialized as STUN_INFO_<op>[_<n>]; SettingsActivity
 * and SplashScreen read it back.
 */
public class StunInfo implements Serializable {
    /**
     * Saved objects are read back through Java serialization, so changing this value makes earlier
     * saved copies fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** The operator code this configuration belongs to. */
    public String opCode = "";
    public String operatorName = "";
    public int network;
    public String switchIp = "";
    public int switchPort;
    public String serverAddress = "";
    public String moneyTransferIP = "";
    public int moneyTransferPort;
    /**
     * Unlike the string fields around it, this has no initializer and set turns an empty value
     * into null, so readers must test for null rather than for empty.
     */
    public String imageDownloadURL;
    public long imageChecksum;
    public boolean VOIP, CALLTHROUGH, IM, SMS, TOPUP, RATE, VAS, isVoucherEnabled, AUTO_PROVISION;
    public boolean enableCustomization, mandatoryAutoUpdate, signupByUserSms, reconnectOnIpChange;
    public List<String> signupNumbers = new ArrayList<String>();
    /**
     * These extension fields and dialerVersion start as zero-length ByteArrays and are replaced
     * only when their key is present.
     */
    public ByteArray IVR_EXTENSION = new ByteArray(0);
    public ByteArray VOICE_MAIL_EXTENSION = new ByteArray(0);
    public ByteArray SUPPORT_EXTENSION = new ByteArray(0);
    public ByteArray dialerVersion = new ByteArray(0);
    public String mandatoryUpdateReason = "";
    public String autoUpdateUrl = "";
    public long splashDuration;
    public List<String> operatorWebsite = new ArrayList<String>();
    public List<String> duSignallingDomain = new ArrayList<String>();
    public List<String> country = new ArrayList<String>();
    public List<String> language = new ArrayList<String>();
    public ArrayList<String> accessNumbers = new ArrayList<String>();
    public ArrayList<String> languageId = new ArrayList<String>();
    public String defaultAccessNumber = "";
    public String defaultLanguage = "";
    public int DID_AUTHENTICATION_TYPE;
    public String rateSuffix = "";
    /**
     * The default of 30 applies only when the key is absent; a value that is present is floored at
     * 5 by set.
     */
    public int registerInterval = 30;

    public StunInfo() {
    }

    /** True when the switch address is not a usable host and port. */
    public boolean isSwitchIpIntAndPortInvalid() {
        return switchIp == null || switchIp.trim().length() == 0 || switchIp.equals("0.0.0.0")
                || switchPort <= 0 || switchPort > 65535;
    }

    /** Back to the state before any provisioning answer. */
    public void reset() {
        // The new object supplies the field initializer defaults, so the lists are replaced with
        // new empty ones rather than cleared in place.
        copyFrom(new StunInfo());
    }

    /** Takes every field of other (the shared config object keeps its identity). */
    public void copyFrom(StunInfo o) {
        // These are plain reference assignments, so the lists and ByteArray objects become shared
        // with o, and a later change to one of o's lists is also seen here.
        opCode = o.opCode; operatorName = o.operatorName; network = o.network; switchIp = o.switchIp; switchPort = o.switchPort;
        serverAddress = o.serverAddress; moneyTransferIP = o.moneyTransferIP; moneyTransferPort = o.moneyTransferPort;
        imageDownloadURL = o.imageDownloadURL; imageChecksum = o.imageChecksum;
        VOIP = o.VOIP; CALLTHROUGH = o.CALLTHROUGH; IM = o.IM; SMS = o.SMS; TOPUP = o.TOPUP; RATE = o.RATE;
        VAS = o.VAS; isVoucherEnabled = o.isVoucherEnabled; AUTO_PROVISION = o.AUTO_PROVISION;
        enableCustomization = o.enableCustomization; mandatoryAutoUpdate = o.mandatoryAutoUpdate;
        signupByUserSms = o.signupByUserSms; reconnectOnIpChange = o.reconnectOnIpChange;
        signupNumbers = o.signupNumbers; IVR_EXTENSION = o.IVR_EXTENSION; VOICE_MAIL_EXTENSION = o.VOICE_MAIL_EXTENSION;
        SUPPORT_EXTENSION = o.SUPPORT_EXTENSION; dialerVersion = o.dialerVersion;
        mandatoryUpdateReason = o.mandatoryUpdateReason; autoUpdateUrl = o.autoUpdateUrl; splashDuration = o.splashDuration;
        operatorWebsite = o.operatorWebsite; duSignallingDomain = o.duSignallingDomain; country = o.country;
        language = o.language; accessNumbers = o.accessNumbers; languageId = o.languageId;
        defaultAccessNumber = o.defaultAccessNumber; defaultLanguage = o.defaultLanguage;
        DID_AUTHENTICATION_TYPE = o.DID_AUTHENTICATION_TYPE; rateSuffix = o.rateSuffix; registerInterval = o.registerInterval;
    }

    /** Parses the provisioning answer: one key=value per line, split at the first '='. */
    public static StunInfo parse(String text) {
        StunInfo s = new StunInfo();
        // The pattern accepts both LF and CRLF line ends. Empty text yields one empty line, which
        // is skipped, and null text throws NullPointerException.
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            // Lines without '=' (eq is -1) and lines with an empty key (eq is 0) are skipped. For
            // "a=b=c", the key is "a" and the value is "b=c".
            if (eq <= 0) continue;
            s.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return s;
    }

    private static ArrayList<String> list(String v) {
        ArrayList<String> l = new ArrayList<String>();
        // Parts are trimmed and empty parts are dropped, so "x, ,y," gives [x, y] and an empty
        // value gives an empty list.
        for (String p : Arrays.asList(v.split(","))) {
            if (p.trim().length() > 0) l.add(p.trim());
        }
        return l;
    }

    private static int num(String v) {
        try {
            // Both this and lnum fall back to 0 on text that is not a number or that overflows,
            // such as "abc" or "99999999999" for an int.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long lnum(String v) {
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void set(String k, String v) {
        // The value is computed once for every key. Only "true" in any letter case counts, so "1"
        // or "yes" gives false.
        boolean b = v.equalsIgnoreCase("true");
        switch (k) {
            case "operatorName": operatorName = v; break;
            case "network": network = num(v); break;
            case "switchIp": switchIp = v; break;
            case "switchPort": switchPort = num(v); break;
            case "serverAddress": serverAddress = v; break;
            case "moneyTransferIP": moneyTransferIP = v; break;
            case "moneyTransferPort": moneyTransferPort = num(v); break;
            case "imageDownloadURL": imageDownloadURL = v.length() == 0 ? null : v; break;
            case "imageChecksum": imageChecksum = lnum(v); break;
            case "VOIP": VOIP = b; break;
            case "CALLTHROUGH": CALLTHROUGH = b; break;
            case "IM": IM = b; break;
            case "SMS": SMS = b; break;
            case "TOPUP": TOPUP = b; break;
            case "RATE": RATE = b; break;
            case "VAS": VAS = b; break;
            case "isVoucherEnabled": isVoucherEnabled = b; break;
            case "AUTO_PROVISION": AUTO_PROVISION = b; break;
            case "enableCustomization": enableCustomization = b; break;
            case "mandatoryAutoUpdate": mandatoryAutoUpdate = b; break;
            case "signupByUserSms": signupByUserSms = b; break;
            case "reconnectOnIpChange": reconnectOnIpChange = b; break;
            case "signupNumbers": signupNumbers = list(v); break;
            case "IVR_EXTENSION": IVR_EXTENSION = new ByteArray(v); break;
            case "VOICE_MAIL_EXTENSION": VOICE_MAIL_EXTENSION = new ByteArray(v); break;
            case "SUPPORT_EXTENSION": SUPPORT_EXTENSION = new ByteArray(v); break;
            case "dialerVersion": dialerVersion = new ByteArray(v); break;
            case "mandatoryUpdateReason": mandatoryUpdateReason = v; break;
            case "autoUpdateUrl": autoUpdateUrl = v; break;
            case "splashDuration": splashDuration = lnum(v); break;
            case "operatorWebsite": operatorWebsite = list(v); break;
            case "duSignallingDomain": duSignallingDomain = list(v); break;
            case "country": country = list(v); break;
            case "language": language = list(v); break;
            case "accessNumbers": accessNumbers = list(v); break;
            case "languageId": languageId = list(v); break;
            case "defaultAccessNumber": defaultAccessNumber = v; break;
            case "defaultLanguage": defaultLanguage = v; break;
            case "DID_AUTHENTICATION_TYPE": DID_AUTHENTICATION_TYPE = num(v); break;
            case "rateSuffix": rateSuffix = v; break;
            // "2" gives 5, "abc" parses to 0 and gives 5, and "60" stays 60.
            case "registerInterval": registerInterval = Math.max(num(v), 5); break;
            // Unknown keys are ignored, including opCode, which has no case here, so a parsed
            // object's opCode stays empty until the caller sets it.
            default: break;
        }
    }
}
