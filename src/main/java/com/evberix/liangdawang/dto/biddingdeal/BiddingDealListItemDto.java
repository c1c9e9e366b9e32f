/*
 * Holds one row of the bidding-deal list as six text fields with plain accessors; getDisplayTitle3
 * also reads title3 as a count of seconds and renders it as days, hours, minutes and seconds.
 */
package com.evberix.liangdawang.dto.biddingdeal;

import com.evberix.liangdawang.dto.BaseDto;

/**
 * 竞拍成交：列表
 */
public class BiddingDealListItemDto extends BaseDto{

	//列表数据字段：
	//[1]图片路径 	        imageview				
	//[2]标题1				title1
	//[3]标题2				title2
	//[4]标题3				title3
	//[5]标题4				title4
	//[6]状态				statustext
	
	
	private String imageview ;
	private String title1;
	private String title2;
	private String title3;
	private String title4;
	private String statustext;
	
	public String getImageview() {
		return imageview;
	}
	public void setImageview(String imageview) {
		this.imageview = imageview;
	}
	public String getTitle1() {
		return title1;
	}
	public void setTitle1(String title1) {
		this.title1 = title1;
	}
	public String getTitle2() {
		return title2;
	}
	public void setTitle2(String title2) {
		this.title2 = title2;
	}
	public String getTitle3() {
		return title3;
	}
	
	/**
	 * 将title3中的秒数格式化为"天时分秒"，无法解析时原样返回
	 */
	public String getDisplayTitle3() {
		// A null or empty title3 shows "--" and is never parsed.
		if(title3==null || "".equals(title3)){
			return "--";
		}else{
			try {
				// For example, 90061 gives s=1, m=1501%60=1, h=25%24=1 and d=1, so the result is
				// "1天1时1分1秒"; 3725 gives d=0, so the day part is dropped: "1时2分5秒".
				long lf = Long.valueOf(title3);
				long s  = lf%60;
				long m  = (lf/60)%60;
				long h  = (lf/3600)%24;
				long d  = lf/3600/24;
				if(d==0){
					return h+"时"+m+"分"+s+"秒";
				}else{
					return d+"天"+h+"时"+m+"分"+s+"秒";
				}
				
			} catch (Exception e) {
				// Text that is not an integer, such as "1.5", fails Long.valueOf and is shown
				// unchanged.
				return title3;
			}
		}
	}
	
	public void setTitle3(String title3) {
		this.title3 = title3;
	}
	public String getTitle4() {
		return title4;
	}
	public void setTitle4(String title4) {
		this.title4 = title4;
	}
	public String getStatustext() {
		return statustext;
	}
	public void setStatustext(String statustext) {
		this.statustext = statustext;
	}
	
	
}
