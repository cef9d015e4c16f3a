package com.Fenravo;

/**
 * Plain holder for one advertisement entry; every field is a string.
 */
class advertisement {
	
	protected String id;
	
	protected String c; //類別
	
	protected String ty; //廣告檔案類型(application號碼) 空白或0為圖片(jpg,gif) 1為影片(mp4)
	
	protected String pid; //Push id (0:為廣告, 非0則為Push ID)
}
