/*
 * Holds the values of a listing (挂单) save form in public String fields and turns them into a
 * key=value&key=value string through toString, URL-encoding each value with HttpUtils.encodeParam.
 * toString writes each of the 39 fields exactly once. The pairs are grouped by topic, not by
 * declaration order, so the receiving side sees the keys in the order that method lists them.
 */
package com.evberix.liangdawang.dto.resources.stock;

import com.evberix.liangdawang.dto.BaseDto;
import com.evberix.liangdawang.util.HttpUtils;

/**
 * 挂单保存
 */
public class StockSaveDto extends BaseDto {

	/**
	 * Every field starts with a non-null default, so toString never passes null for a field the
	 * caller has not set.
	 */
	public String staffNo=""; //员工编号
	public String varietyId=""; //品种ID
	public String levelId=""; //品质等级ID
	public String attrParam=""; //品质详情系统{0:id;1:value}
	public String goodsYear=""; //年份
	public String packingType=""; //包装类型
	public String otherPacking=""; //其它包装类型
	public String originPlace=""; //产地
	public String otherPlace=""; //其它产地
	/**
	 * unit defaults to "tn" and is sent unchanged unless the caller replaces it.
	 */
	public String unit="tn"; //计量单位
	public String isRelease="";//是否发布
	public String remark=""; //备注
	
	public String price=""; //实际成交价格
	public String priceType=""; //价格类型
	public String otherPricetypeDesc=""; //其它类型价格描述
	public String saleQuantity=""; //销售量
	public String minSaleQuantity=""; //最小销售量
	public String floatingRatio=""; //浮动比例	
	
	public String contractId=""; //系统合同ID
	public String innerContractNo=""; //内部合同编号
	public String saleStyle=""; //销售类型
	public String deliverStartDate=""; //交货期始
	public String deliverEndDate=""; //交货期止
	public String qualityCheck=""; //质量检验
	public String otherQualityCheck=""; //其它质量检验
	public String numCheck=""; //重量检验
	public String otherNumCheck=""; //其它重量检验
	public String inventoryProvince=""; //库存省
	public String inventoryCity=""; //库存城市	
	public String deliverProvince=""; //发货点省
	public String deliverWare=""; //发货仓库
	public String otherWareDesc=""; //其它仓库描述
	public String receiptType=""; //提报类型
	/**
	 * receiptTypeCn is sent as its own key next to receiptType, and the class never derives one
	 * from the other.
	 */
	public String receiptTypeCn=""; //提报类型(中文)
	public String validate=""; //发布有效期
	
	/**
	 * transMode and transType default to "0" and xy to "on", and these values go into the output
	 * when the caller leaves them alone. For example, an untouched object yields "&transMode=" +
	 * encodeParam("0") and "&xy=" + encodeParam("on").
	 */
	public String transMode="0"; //运输模式
	public String transType="0"; //运输方式
	public String xy="on"; //发布协议	
	
	public String contractAddTerm=""; //销售特殊条款
	
	@Override
	public String toString() {
		// A new field needs both a declaration and a matching "&key=" segment here, since nothing
		// else builds this string; the first pair, staffNo, is the only one without a leading "&".
		return "staffNo=" + HttpUtils.encodeParam(staffNo)
				+ "&varietyId=" + HttpUtils.encodeParam(varietyId)
				+ "&levelId=" + HttpUtils.encodeParam(levelId)
				+ "&attrParam=" + HttpUtils.encodeParam(attrParam)
				
				+ "&goodsYear=" + HttpUtils.encodeParam(goodsYear)
				+ "&packingType=" + HttpUtils.encodeParam(packingType)
				+ "&otherPacking=" + HttpUtils.encodeParam(otherPacking)
				
				+ "&unit=" + HttpUtils.encodeParam(unit)
				+ "&isRelease=" + HttpUtils.encodeParam(isRelease)
								
				+ "&priceType=" + HttpUtils.encodeParam(priceType)
				+ "&otherPricetypeDesc=" + HttpUtils.encodeParam(otherPricetypeDesc)
				+ "&price=" + HttpUtils.encodeParam(price)
				+ "&saleQuantity=" + HttpUtils.encodeParam(saleQuantity)
				+ "&minSaleQuantity=" + HttpUtils.encodeParam(minSaleQuantity)
				
				+ "&qualityCheck=" + HttpUtils.encodeParam(qualityCheck)
				+ "&otherQualityCheck=" + HttpUtils.encodeParam(otherQualityCheck)
				+ "&numCheck=" + HttpUtils.encodeParam(numCheck)
				+ "&otherNumCheck=" + HttpUtils.encodeParam(otherNumCheck)
				
				+ "&deliverProvince=" + HttpUtils.encodeParam(deliverProvince)
				+ "&deliverWare=" + HttpUtils.encodeParam(deliverWare)
				+ "&otherWareDesc=" + HttpUtils.encodeParam(otherWareDesc)
				+ "&transMode=" + HttpUtils.encodeParam(transMode)
				
				+ "&floatingRatio=" + HttpUtils.encodeParam(floatingRatio)
				+ "&receiptType=" + HttpUtils.encodeParam(receiptType)
				+ "&receiptTypeCn=" + HttpUtils.encodeParam(receiptTypeCn)
				
				+ "&saleStyle=" + HttpUtils.encodeParam(saleStyle)
				
				+ "&contractId=" + HttpUtils.encodeParam(contractId)
				+ "&transType=" + HttpUtils.encodeParam(transType)
				+ "&xy=" + HttpUtils.encodeParam(xy)
				
				+ "&inventoryProvince=" + HttpUtils.encodeParam(inventoryProvince)
				+ "&inventoryCity=" + HttpUtils.encodeParam(inventoryCity)
				+ "&validate=" + HttpUtils.encodeParam(validate)
				
				+ "&originPlace=" + HttpUtils.encodeParam(originPlace)
				+ "&otherPlace=" + HttpUtils.encodeParam(otherPlace)
				+ "&innerContractNo=" + HttpUtils.encodeParam(innerContractNo)
				
				+ "&contractAddTerm=" + HttpUtils.encodeParam(contractAddTerm)
				
				+ "&deliverStartDate=" + HttpUtils.encodeParam(deliverStartDate)
				+ "&deliverEndDate=" + HttpUtils.encodeParam(deliverEndDate)
				+ "&remark=" + HttpUtils.encodeParam(remark)
				;
	}
}
