/*
 * Holds a license record parsed from JSON along with the raw text it came from, and answers
 * whether it is paid or still in trial.
 */
package tk.beldavio.ical.licensing;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.android.deprecatedutils.rest.JsonDeserializable;

public class LicenseInfo implements JsonDeserializable {

	private Date created;

	private int type;

	private String clientId;

	private Date inTrialDate;
	private String json;

	@Override
	public void fromJson(JSONObject mObject) throws JSONException {
		json = mObject.toString();
		// The created and intrial fields are epoch milliseconds; a missing field makes fromJson
		// throw JSONException.
		created = new Date(mObject.getLong("created"));
		type = mObject.getInt("type");
		clientId = mObject.getString("clientId");
		inTrialDate = new Date(mObject.getLong("intrial"));
	}

	public Date getInTrialDate() {
		return inTrialDate;
	}

	public boolean isInTrial() {
		// In trial while the trial date lies in the future.
		return inTrialDate.getTime() > System.currentTimeMillis();
	}

	public boolean isPaid() {
		// Any type above zero counts as paid.
		return type > 0;
	}

	public String toJson() {
		return json.toString();
	}

}
