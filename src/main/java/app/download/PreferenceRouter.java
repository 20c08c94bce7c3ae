/*
 * Routes each known preference key to one of four stores: user, config, play_info or
 * setting_audio. The static table maps key to category, the constructor opens one store per
 * category under that same name, and prefFor joins the two, so callers ask for a key's store and
 * then read or write the key there. isFullScale follows that pattern, seeding a default before
 * reading.
 */
package app.download;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public final class PreferenceRouter {
	/**
	 * Filled once when the class loads and only read afterwards, so routes are fixed; a key
	 * missing here has no store.
	 */
	private static final ConcurrentHashMap<String, String> keyCategories = new ConcurrentHashMap<String, String>();
	private PreferenceStore configPrefs;
	private PreferenceStore playInfoPrefs;
	private PreferenceStore settingAudioPrefs;
	private PreferenceStore userPrefs;

	static {
        keyCategories.put("token", "user");
		keyCategories.put("gametransaction_id", "play_info");
        keyCategories.put("diff_coin", "play_info");
        keyCategories.put("coin", "play_info");
        keyCategories.put("invest_coin", "play_info");
        keyCategories.put("diff_peace", "play_info");
        keyCategories.put("invest", "play_info");
        keyCategories.put("total_play_count", "play_info");
        keyCategories.put("index", "play_info");
        keyCategories.put("name", "play_info");
        keyCategories.put("count", "play_info");
        keyCategories.put("last_play_app_name", "play_info");
        keyCategories.put("last_play_app_package", "play_info");
        keyCategories.put("last_play_app_id", "play_info");
        keyCategories.put("start_time", "play_info");
        keyCategories.put("play_time", "play_info");
        keyCategories.put("game_transaction_id", "play_info");
        keyCategories.put("init_flag", "play_info");
        keyCategories.put("close_flag", "play_info");
        keyCategories.put("url", "play_info");
        keyCategories.put("app_id", "play_info");
        keyCategories.put("package_name", "play_info");
        keyCategories.put("peace", "play_info");
        keyCategories.put("charged_coin", "play_info");
        keyCategories.put("give_peace_flag", "play_info");
        keyCategories.put("give_peace", "play_info");
        keyCategories.put("given_peace", "play_info");
        keyCategories.put("request_init", "play_info");
        keyCategories.put("request_close", "play_info");
        keyCategories.put("coin_flag", "play_info");
        keyCategories.put("item_flag", "play_info");
        keyCategories.put("clear_item_flag", "play_info");
        keyCategories.put("config_flag", "play_info");
        keyCategories.put("enable_cancel_flag", "play_info");
        keyCategories.put("result_code", "play_info");
        int i = 0;
        // Registers bonus_name_0 to bonus_name_7 and the matching bonus_count_ keys.
        while (i < 8) {
            keyCategories.put("bonus_name_" + i, "play_info");
            keyCategories.put("bonus_count_" + i, "play_info");
            i++;
        }
        keyCategories.put("boot_time", "play_info");
        keyCategories.put("boot_time_trust_flag", "play_info");
        i = 0;
        // Registers win_count_0 through win_count_47.
        while (i < 48) {
            keyCategories.put("win_count_" + i, "play_info");
            i++;
        }
        keyCategories.put("play_medal", "play_info");
        keyCategories.put("real_play_count", "play_info");
        keyCategories.put("forceflag", "play_info");
        keyCategories.put("slot_mode", "play_info");
        keyCategories.put("no_display_adjustment_confirm_flag", "config");
        keyCategories.put("omakase_mode", "play_info");
        keyCategories.put("app_sound", "config");
        keyCategories.put("full_scale", "config");
        keyCategories.put("bonus_auto", "config");
        keyCategories.put("pay_vib", "config");
        keyCategories.put("push_order", "config");
        keyCategories.put("reel_speed", "config");
        keyCategories.put("reel_blur", "config");
        keyCategories.put("sub_reel", "config");
        keyCategories.put("wait_cut", "config");
        keyCategories.put("case_sound", "config");
        keyCategories.put("push_vib", "config");
        keyCategories.put("handle_auto", "config");
        keyCategories.put("trial_flag", "play_info");
        keyCategories.put("tutorial_flag", "play_info");
        keyCategories.put("game_div", "play_info");
        keyCategories.put("tablet", "config");
        keyCategories.put("rvalue", "config");
        String tmp;
        // Registers 512 keys: for each i from 0 to 255 a pc and a ps form padded to four lowercase
        // hex digits, so i = 255 gives data_external_pc00ff and data_external_ps00ff.
        for (i = 0; i < 256; i++) {
            tmp = String.format("pc%04x", i);
            keyCategories.put("data_external_" + tmp, "config");
            tmp = String.format("ps%04x", i);
            keyCategories.put("data_external_" + tmp, "config");
        }
        keyCategories.put("total_play_left", "play_info");
        keyCategories.put("portal_bgm_flag", "setting_audio");
        keyCategories.put("portal_bgm_name", "setting_audio");
        keyCategories.put("portal_se_flag", "setting_audio");
        keyCategories.put("portal_se_name", "setting_audio");
        keyCategories.put("portal_bgm_url", "setting_audio");
        keyCategories.put("portal_server_time_for_sound", "setting_audio");
        keyCategories.put("setting_bgm_flag", "config");
        keyCategories.put("setting_se_flag", "config");
        keyCategories.put("setting_sound_flag", "user");
        keyCategories.put("setting_hw_accel", "user");
	}

	/**
	 * Writes false when full_scale is absent so later reads find an explicit value, then reads it;
	 * a non-boolean stored under the key, or no store for it, yields false.
	 */
	public final boolean isFullScale() {
        boolean result = false;
		PreferenceStore pf = prefFor("full_scale");
		if ( pf != null )
		{
			if ( !pf.getPreferences().contains("full_scale") ) {
				pf.saveBoolean("full_scale", result);
			}
			try{
				result = pf.getPreferences().getBoolean("full_scale", result);
			}
			catch(ClassCastException e) {
				result = false;
			}			
		} 
		else
		{
			result = false;
		}
		return result;
        
	}

	/**
	 * Looks up the key's category and returns the store the constructor opened for it; a key not
	 * in the table gives null, so callers must check. Example: "coin" maps to play_info and
	 * returns playInfoPrefs.
	 */
	public final PreferenceStore prefFor(String prefName) {
		PreferenceStore prefStore = null;
		if (keyCategories.containsKey(prefName)) {
            prefStore = null;
            String key = keyCategories.get(prefName);
            if (key.equals("config")) {
                prefStore = configPrefs;
            } else if (key.equals("play_info")) {
                prefStore = playInfoPrefs;
            } else if (key.equals("user")) {
                prefStore = userPrefs;
            } else if (key.equals("setting_audio")) {
                prefStore = settingAudioPrefs;
            }
        }
        return prefStore;
	}

    /**
     * Each store name equals a category string in the table, which is what prefFor's branches
     * match against.
     */
    public PreferenceRouter(Context context) {
        this.userPrefs = new PreferenceStore(context, "user");
        this.configPrefs = new PreferenceStore(context, "config");
        this.playInfoPrefs = new PreferenceStore(context, "play_info");
        this.settingAudioPrefs = new PreferenceStore(context, "setting_audio");
    }
}
