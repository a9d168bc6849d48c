package com.ralbelio.gshare;

public final class R 
{
	private R() {}
	
	public static final class drawable 
	{  
		private drawable() {}
		
		public static final int ic_share_qq = 0x7f020064;
	    public static final int ic_share_qq_space = 0x7f020065;
	    public static final int ic_share_wx = 0x7f020066;
	    public static final int ic_share_wx_friends = 0x7f020067;
	    public static final int ic_share_xl = 0x7f020068;
	}
	
	public static final class string
	{
		private string() {}
		
		public static final int app_name = 0x7f080001;
	}
}
