package com.dortefen.wmdalite;

public final class R {
	public static final class string {
		public static final int wmdalite_get_device_id_url = 2131296867;
		
		public static final int wmdalite_key = 2131296868;
		
		public static final int wmdalite_network_error = 2131296869;
		
		public static final int wmdalite_no_location = 2131296870;
		
		public static final int wmdalite_permission_deny = 2131296871;
		
		public static final int wmdalite_pull_auto_event_url = 2131296872;
		
		public static final int wmdalite_report_url = 2131296873;
	}
}
