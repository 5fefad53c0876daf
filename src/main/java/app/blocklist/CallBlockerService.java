package app.blocklist;

import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.util.Locale;

import pt.easyandroid.callblocker.R;

/**
 * Screens incoming calls: listed contacts by their block type, hidden and unknown callers by their
 * filter setting. Only while the app is switched on and purchased or in trial; else every call is
 * allowed.
 */
public class CallBlockerService extends CallScreeningService {

    @Override
    public void onScreenCall(Call.Details details) {
        CallInfo callInfo = new CallInfo(details);
        String blockType = "";
        if (callInfo.isIncoming && TrialPrefs.isLicensed(this)) {
            callInfo.lookupContact(this);
            if (callInfo.isContact) {
                blockType = BlockListDb.getBlockType(this, callInfo.lookupKey);
            } else if (callInfo.isHidden) {
                blockType = TrialPrefs.getBlockType(this, R.string.aa_pref_hidden_numbers_key);
            } else if (callInfo.isUnknown) {
                blockType = TrialPrefs.getBlockType(this, R.string.aa_pref_unknown_numbers_key);
            }
        }
        CallResponse.Builder response = new CallResponse.Builder();
        // The items table says "reject", the filter settings "BLOCK_TYPE_REJECT".
        switch (blockType.toLowerCase(Locale.ROOT).replace("block_type_", "")) {
            case "reject":
                response.setDisallowCall(true).setRejectCall(true);
                break;
            case "ignore":
                response.setDisallowCall(true);
                break;
            case "silent":
                response.setSilenceCall(true);
                break;
        }
        respondToCall(details, response.build());
    }
}
