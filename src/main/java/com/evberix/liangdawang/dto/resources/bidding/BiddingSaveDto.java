/*
 * Collects the values of a bidding (竞买) save form in public String fields and turns them into a
 * key=value&key=value string through toString, passing each value through HttpUtils.encodeParam.
 * Callers set the fields directly and then use toString() as the request parameters. The key names
 * and their order come only from toString, which does not follow the field declaration order.
 */
package com.evberix.liangdawang.dto.resources.bidding;

import com.evberix.liangdawang.dto.BaseDto;
import com.evberix.liangdawang.util.HttpUtils;

/**
 * 竞买：保存
 */
public class BiddingSaveDto extends BaseDto {

	/**
	 * Most fields default to "", so toString hands encodeParam a non-null String for any field the
	 * caller leaves untouched.
	 */
	public String staffNo=""; //员工编号
	public String custNo="";//用户编号
	public String varietyId="";//品种ID
	public String levelId="";//质量等级ID
	public String attrParam=""; //品质详情系统{0:id;1:value}
	public String originPlace="";//产地
	public String otherPlace="";//其它产地
	public String goodsYear=""; //年份
	public String packingType=""; //包装类型
	public String otherPacking=""; //其它包装类型
	public String remark="";//备注
	public String sessionId=""; //轮回编号
	public String reservePrice="";//保留价
	public String priceType=""; //价格类型
	public String otherPricetypeDesc="";//其它类型价格描述
	public String targetNum=""; //目标量
	public String inventoryProvince=""; //库存省
	public String inventoryCity=""; //库存城市
	public String deliverProvince=""; //发货点省
	public String deliverWare=""; //发货仓库
	public String otherWareDesc=""; //其它仓库描述
	public String outgoingCapacity=""; //出货能力
	public String minDelivery=""; //最小交货量
	public String maxOutagePeriod=""; //最大断供期
	public String receiptType=""; //提报类型
	/**
	 * bzj1 to bzj3 have no initializer and start as null, unlike the fields around them.
	 */
	public String bzj1; //第一轮保证金
	public String bzj2; //第二轮保证金
	public String bzj3; //第三轮保证金
	public String isSubmit="";//是否直接提交报名
	public String attrName="";//品质详情名称	
	
	public String sampleSupport="";//样品支持
	public String sampleStartTime="";//样品支持开始时间
	public String sampleEndTime="";//样品支持截止时间
	public String samplePlace="";//取样地点
	public String attrUrl="";
	/**
	 * unit defaults to "tn" and is sent as the last pair unless a caller replaces it.
	 */
	public String unit = "tn";//计量单位
	
	
	/**
	 * A new field also needs its own "&key=" + encodeParam(value) segment here, because this
	 * method is the only place the string is built; only the first pair, staffNo, has no leading
	 * "&". For example, with remark set to R the output contains "...&remark=" + encodeParam(R) +
	 * "&sessionId=...".
	 */
	@Override
	public String toString() {
		// Builds a key=value&key=value string. The key names must match what the receiving side
		// reads, and values are URL-encoded as sepCRequest requires.
		return "staffNo=" + HttpUtils.encodeParam(staffNo) + "&varietyId=" + HttpUtils.encodeParam(varietyId)
				+ "&levelId=" + HttpUtils.encodeParam(levelId) + "&attrParam=" + HttpUtils.encodeParam(attrParam)
				+ "&originPlace=" + HttpUtils.encodeParam(originPlace) + "&otherPlace=" + HttpUtils.encodeParam(otherPlace)
				+ "&goodsYear=" + HttpUtils.encodeParam(goodsYear) + "&packingType=" + HttpUtils.encodeParam(packingType)
				+ "&otherPacking=" + HttpUtils.encodeParam(otherPacking) + "&remark=" + HttpUtils.encodeParam(remark)
				+ "&sessionId=" + HttpUtils.encodeParam(sessionId) + "&reservePrice=" + HttpUtils.encodeParam(reservePrice) + "&priceType="
				+ HttpUtils.encodeParam(priceType) +"&otherPricetypeDesc=" + HttpUtils.encodeParam(otherPricetypeDesc)
				+ "&targetNum=" + HttpUtils.encodeParam(targetNum)
				+ "&inventoryProvince=" + HttpUtils.encodeParam(inventoryProvince)
				+ "&inventoryCity=" + HttpUtils.encodeParam(inventoryCity) 
				+ "&deliverProvince=" + HttpUtils.encodeParam(deliverProvince)
				+ "&deliverWare=" + HttpUtils.encodeParam(deliverWare)
				+ "&otherWareDesc=" + HttpUtils.encodeParam(otherWareDesc)
				+ "&outgoingCapacity=" + HttpUtils.encodeParam(outgoingCapacity)
				+ "&minDelivery=" + HttpUtils.encodeParam(minDelivery)
				+ "&maxOutagePeriod=" + HttpUtils.encodeParam(maxOutagePeriod)
				+ "&receiptType=" + HttpUtils.encodeParam(receiptType)
				
				+"&isSubmit="+HttpUtils.encodeParam(isSubmit)
				+"&attrName="+HttpUtils.encodeParam(attrName)
			
				+ "&sampleSupport=" + HttpUtils.encodeParam(sampleSupport)
				+ "&sampleStartTime=" + HttpUtils.encodeParam(sampleStartTime)
				+ "&sampleEndTime=" + HttpUtils.encodeParam(sampleEndTime)
				+ "&samplePlace=" + HttpUtils.encodeParam(samplePlace)
				+ "&attrUrl=" + HttpUtils.encodeParam(attrUrl)
				+ "&unit="+HttpUtils.encodeParam(unit);
	}	
}
