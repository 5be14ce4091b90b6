/*
 * Concrete carrier catalogue. Each call registers a carrier key with its tracker style resource
 * and a @Named binding, and a few entries are also flagged with markNotAllowedOnServer, which adds
 * them to the notAllowedOnServer set. The keys are the strings other code looks up, so they are
 * case-sensitive and must stay unique. Renaming one changes both its map key and its @Named
 * binding.
 */
package gs.envios.app.inject;

import gs.envios.app.ww.R;

public class CarrierList extends CarrierBindingModule {
	
	/**
	 * Called from CarrierBindingModule.configure, after the map binder and the server-exclusion
	 * set have been created.
	 */
	@Override
	protected void configureCarriers() {
		// The second argument is a style resource from R.style even though the parameter is named
		// titleResId; it is the value the map holds for this key.
		addCarrier("abxexp", R.style.AppTheme_Tracker_ABXExpress);
		addCarrier("airpak", R.style.AppTheme_Tracker_AirpakExpress);
		addCarrier("aramex", R.style.AppTheme_Tracker_Aramex);
		addCarrier("auspost", R.style.AppTheme_Tracker_AustraliaPost);
		addCarrier("bpost", R.style.AppTheme_Tracker_BelgiumPost);
		addCarrier("belpost", R.style.AppTheme_Tracker_Belpochta);
		addCarrier("cainiao", R.style.AppTheme_Tracker_Cainiao);
		addCarrier("canadapost", R.style.AppTheme_Tracker_CanadaPost);
		addCarrier("chileexp", R.style.AppTheme_Tracker_ChileExpress);
		addCarrier("chinaems", R.style.AppTheme_Tracker_ChinaEMS);
		// markNotAllowedOnServer returns the same option, so further calls could chain; here it
		// only adds this key to the exclusion set.
		addCarrier("chinapost", R.style.AppTheme_Tracker_ChinaPost)
			.markNotAllowedOnServer();
		addCarrier("cn4px", R.style.AppTheme_Tracker_Cn4px)
			.markNotAllowedOnServer();
		addCarrier("col472", R.style.AppTheme_Tracker_Col472);
		addCarrier("correiosbr", R.style.AppTheme_Tracker_CorreiosBR);
		addCarrier("correoscl", R.style.AppTheme_Tracker_CorreosChile);
		addCarrier("correossp", R.style.AppTheme_Tracker_CorreosSP);
		addCarrier("cttexpr", R.style.AppTheme_Tracker_CTTExpress);
		// Not every key is lower case (cyprusPost, posteIt, postNL), so lookups must match this
		// exact spelling.
		addCarrier("cyprusPost", R.style.AppTheme_Tracker_CyprusPost);
		addCarrier("dhl", R.style.AppTheme_Tracker_DHL);
		addCarrier("directlog", R.style.AppTheme_Tracker_DirectLog);
		addCarrier("elta", R.style.AppTheme_Tracker_ELTA);
		addCarrier("emiratespost", R.style.AppTheme_Tracker_EmiratesPost);
		addCarrier("fedex", R.style.AppTheme_Tracker_FedEx);
		addCarrier("flytexpr", R.style.AppTheme_Tracker_FlytExpress);
		addCarrier("gdexpress", R.style.AppTheme_Tracker_GDExpress);
		addCarrier("hkpost", R.style.AppTheme_Tracker_HongKongPost);
		addCarrier("iquickfish", R.style.AppTheme_Tracker_iQuickfish);
		addCarrier("indiapost", R.style.AppTheme_Tracker_IndiaPost);
		addCarrier("israelpost", R.style.AppTheme_Tracker_IsraelPost);
		addCarrier("jadlog", R.style.AppTheme_Tracker_JadLog);
		addCarrier("jamef", R.style.AppTheme_Tracker_Jamef);
		addCarrier("japanpost", R.style.AppTheme_Tracker_JapanPost);
		addCarrier("jerseypost", R.style.AppTheme_Tracker_JerseyPost);
		addCarrier("laopost", R.style.AppTheme_Tracker_LaoPost);
		addCarrier("laposte", R.style.AppTheme_Tracker_LaPoste);
		addCarrier("lex", R.style.AppTheme_Tracker_LazadaExpress);
		addCarrier("litpost", R.style.AppTheme_Tracker_LithuaniaPost);
		addCarrier("mailamericas", R.style.AppTheme_Tracker_MailAmericas);
		addCarrier("mexpost", R.style.AppTheme_Tracker_MexPost)
			.markNotAllowedOnServer();
		addCarrier("oworldexp", R.style.AppTheme_Tracker_OneWorldExpress);
		addCarrier("posind", R.style.AppTheme_Tracker_PosIndonesia);
		addCarrier("posmalaysia", R.style.AppTheme_Tracker_POSMalaysia);
		addCarrier("posteIt", R.style.AppTheme_Tracker_PosteItaliane);
		addCarrier("postNL", R.style.AppTheme_Tracker_PostNL);
		addCarrier("postnord", R.style.AppTheme_Tracker_PostNord);
		// Only the alias gets an extra @Named String binding; the map keeps a single entry under
		// ptt, so looking up pttkargo in the map finds nothing.
		addCarrierWithAliases("ptt", R.style.AppTheme_Tracker_PTT, "pttkargo"); // "pttkargo" is bound as an alias
		addCarrier("royalmail", R.style.AppTheme_Tracker_RoyalMail)
			.markNotAllowedOnServer();
		addCarrier("sda", R.style.AppTheme_Tracker_SDA);
		addCarrier("serpost", R.style.AppTheme_Tracker_SerpostPeru);
		addCarrier("seur", R.style.AppTheme_Tracker_Seur);
		addCarrier("sfexpress", R.style.AppTheme_Tracker_SFExpress);
		addCarrier("singpost", R.style.AppTheme_Tracker_SingapurePost);
		addCarrier("sky56", R.style.AppTheme_Tracker_Sky56);
		addCarrier("skynet", R.style.AppTheme_Tracker_SkyNet);
		addCarrier("sunyou", R.style.AppTheme_Tracker_SunYou);
		addCarrier("swisspost", R.style.AppTheme_Tracker_SwissPost);
		addCarrier("taqbin", R.style.AppTheme_Tracker_TaQBinYamato);
		addCarrier("totalexp", R.style.AppTheme_Tracker_TotalExpress);
		addCarrier("tnt", R.style.AppTheme_Tracker_TNT);
		addCarrier("twpost", R.style.AppTheme_Tracker_TaiwanPost);
		addCarrier("ubism", R.style.AppTheme_Tracker_UBISmartParcel);
		addCarrier("ups", R.style.AppTheme_Tracker_UPS);
		addCarrier("usps", R.style.AppTheme_Tracker_USPS);
		addCarrier("winit", R.style.AppTheme_Tracker_Winit);
		addCarrier("yanwen", R.style.AppTheme_Tracker_Yanwen);
		// Adding a carrier only needs another call here with an unused key, plus
		// markNotAllowedOnServer when it belongs in the exclusion set.
		addCarrier("yunexp", R.style.AppTheme_Tracker_YunExpress);
	}

}
