/*
 * Carries one shop listing row as sixteen String properties, each with a plain getter and setter
 * that do no conversion or validation. The field table below covers every property except
 * listPrice. Prices, quantities and the year are all held as text, so any parsing or formatting
 * happens in the code that fills or displays this object.
 */
package com.evberix.liangdawang.dto.home;

import com.evberix.liangdawang.dto.BaseDto;

/**
 * 商城：列表
 */
public class ShopListItemDto extends BaseDto{

//	listNo					货单号
//	price 					实际价格（元）
//	transDirect				运输方式
//	varietyName				货种
//	saledQuantity			走货量(吨)
//	year					年份
//	deliverWare				发货仓库
//	saleQuantity			计划量(吨)
//	custName				商家名称
//	picList					图片ID
//	validDate				有效期
//	listTime				挂单时间
//	area					区域
//	saleStyle				成交类型
//	priceType			    价格类型
	

	private String listNo;	
	/**
	 * No field has an initializer, so an unset property reads as null; callers must check for null
	 * before they parse a price or quantity.
	 */
	private String price;
	private String transDirect;
	private String varietyName;
	private String saledQuantity;
	private String year;
	private String deliverWare;
	private String saleQuantity;
	private String custName;
	/**
	 * picList keeps the image IDs as a single String, and this class never splits or checks it.
	 */
	private String picList;
	private String validDate;
	private String listTime;
	private String area;
	private String saleStyle;
	private String priceType;
	/**
	 * listPrice is stored apart from price, and nothing here derives one from the other.
	 */
	private String listPrice;
	
	/**
	 * The accessors are sorted alphabetically by property name, not in field declaration order, so
	 * look them up by name.
	 */
	public String getArea() {
		return area;
	}
	public void setArea(String area) {
		this.area = area;
	}
	public String getCustName() {
		return custName;
	}
	public void setCustName(String custName) {
		this.custName = custName;
	}
	public String getDeliverWare() {
		return deliverWare;
	}
	public void setDeliverWare(String deliverWare) {
		this.deliverWare = deliverWare;
	}
	public String getListNo() {
		return listNo;
	}
	public void setListNo(String listNo) {
		this.listNo = listNo;
	}
	public String getListPrice() {
		return listPrice;
	}
	public void setListPrice(String listPrice) {
		this.listPrice = listPrice;
	}
	public String getListTime() {
		return listTime;
	}
	public void setListTime(String listTime) {
		this.listTime = listTime;
	}
	public String getPicList() {
		return picList;
	}
	public void setPicList(String picList) {
		this.picList = picList;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getPriceType() {
		return priceType;
	}
	public void setPriceType(String priceType) {
		this.priceType = priceType;
	}
	public String getSaleQuantity() {
		return saleQuantity;
	}
	public void setSaleQuantity(String saleQuantity) {
		this.saleQuantity = saleQuantity;
	}
	public String getSaleStyle() {
		return saleStyle;
	}
	public void setSaleStyle(String saleStyle) {
		this.saleStyle = saleStyle;
	}
	public String getSaledQuantity() {
		return saledQuantity;
	}
	public void setSaledQuantity(String saledQuantity) {
		this.saledQuantity = saledQuantity;
	}
	public String getTransDirect() {
		return transDirect;
	}
	public void setTransDirect(String transDirect) {
		this.transDirect = transDirect;
	}
	public String getValidDate() {
		return validDate;
	}
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}
	public String getVarietyName() {
		return varietyName;
	}
	public void setVarietyName(String varietyName) {
		this.varietyName = varietyName;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	
	
}
