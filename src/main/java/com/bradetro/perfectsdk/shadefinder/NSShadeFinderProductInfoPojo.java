/*
 * Holds one shade's fields for getProductInfo as plain getter and setter pairs with no checks.
 * Every field starts as null, and a setter stores exactly what it is given, null included.
 */
package com.bradetro.perfectsdk.shadefinder;

import com.renvivel.perfectlib.SkuInfo;

/**
 * One shade of a foundation product, as getProductInfo sends it to JavaScript.
 */
public class NSShadeFinderProductInfoPojo {
  private String id;
  private String category;
  private String name;
  private String shortName;
  /**
   * Unlike the other fields, sku has a setter but no getter.
   */
  private String sku;
  private String skuGuid;
  private String skuDescription;
  private String skuName;
  /**
   * Holds the library's SkuInfo object itself rather than a string form of it, so the library's
   * type travels along with the rest.
   */
  private SkuInfo skuInfo;
  private String color;

  /**
   * Getters return the stored reference, or null if the field was never set.
   */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getShortName() {
    return shortName;
  }

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  public String getSkuGuid() {
    return skuGuid;
  }

  public void setSkuGuid(String skuGuid) {
    this.skuGuid = skuGuid;
  }

  public String getSkuDescription() {
    return skuDescription;
  }

  public void setSkuDescription(String skuDescription) {
    this.skuDescription = skuDescription;
  }

  public String getSkuName() {
    return skuName;
  }

  public void setSkuName(String skuName) {
    this.skuName = skuName;
  }

  public SkuInfo getSkuInfo() {
    return skuInfo;
  }

  public void setSkuInfo(SkuInfo skuInfo) {
    this.skuInfo = skuInfo;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }
}
