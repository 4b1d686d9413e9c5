/*
 * Holds one page of the update guide: a template number, a page index, and title, description and
 * resource name texts kept separately for simplified Chinese, traditional Chinese and English. It
 * also holds a resource path with its md5 text and type, plus jump data kept as a raw JSON string.
 * It is a plain holder: setters store values unchanged, and nothing here checks, converts or
 * chooses among the language variants.
 */
package com.ixlalor.opbackup.updatewizard.entity;

/**
 * Unset int fields read as 0 and unset String fields read as null, since no constructor or default
 * sets them.
 */
public class UpdateGuidePages {
	/**
	 * 模板编号
	 */
	private int templateId;
	
	/**
	 * 标题，简体中文
	 */
	private String titleZhSimplified;
	
	/**
	 * 标题，繁体中文
	 */
	private String titleZhTraditional;
	
	/**
	 * 标题，英文/国际版
	 */
	private String titleEn;
    
    /**
     * 图文类型，描述，简体中文
     */
    private String descZhSimplified;
    
    /**
     * 图文类型，描述，繁体中文
     */
    private String descZhTraditional;
    
    /**
     * 图文类型，描述，英文/国际版
     */
    private String descEn;
    
    /**
     * 资源地址
     */
    private String sourcePath;
    
    /**
     * 资源md5值
     */
    private String sourceMd5;
    
    /**
     * 资源类型
     */
    private String sourceType;
    
    /**
     * 每一页的序号
     */
    private int pageIndex;
    
    /**
     * 资源命名，简体中文
     */
    private String sourceNameZhSimplified;
    
    /**
     * 资源命名，繁体中文
     */
    private String sourceNameZhTraditional;
    
    /**
     * 资源命名，国际版
     */
    private String sourceNameEn;
    
    /**
     * jump data in json format
     */
    private String jumpInfo;

	/**
	 * Position of the page in the guide. It is stored as given, and no ordering of a page list
	 * happens here.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * Template number as an int; its meaning is decided by whatever code reads it.
	 */
	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	/**
	 * Each text comes in three getters, one per language variant; choosing which one to show is
	 * left to the caller.
	 */
	public String getTitleZhSimplified() {
		return titleZhSimplified;
	}

	public void setTitleZhSimplified(String titleZhSimplified) {
		this.titleZhSimplified = titleZhSimplified;
	}

	public String getTitleZhTraditional() {
		return titleZhTraditional;
	}

	public void setTitleZhTraditional(String titleZhTraditional) {
		this.titleZhTraditional = titleZhTraditional;
	}

	public String getTitleEn() {
		return titleEn;
	}

	public void setTitleEn(String titleEn) {
		this.titleEn = titleEn;
	}

	public String getDescZhSimplified() {
		return descZhSimplified;
	}

	public void setDescZhSimplified(String descZhSimplified) {
		this.descZhSimplified = descZhSimplified;
	}

	public String getDescZhTraditional() {
		return descZhTraditional;
	}

	public void setDescZhTraditional(String descZhTraditional) {
		this.descZhTraditional = descZhTraditional;
	}

	public String getDescEn() {
		return descEn;
	}

	public void setDescEn(String descEn) {
		this.descEn = descEn;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	/**
	 * The md5 is kept as text only; no hashing or comparison against the file at sourcePath
	 * happens in this class.
	 */
	public String getSourceMd5() {
		return sourceMd5;
	}

	public void setSourceMd5(String sourceMd5) {
		this.sourceMd5 = sourceMd5;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceNameZhSimplified() {
		return sourceNameZhSimplified;
	}

	public void setSourceNameZhSimplified(String sourceNameZhSimplified) {
		this.sourceNameZhSimplified = sourceNameZhSimplified;
	}

	public String getSourceNameZhTraditional() {
		return sourceNameZhTraditional;
	}

	public void setSourceNameZhTraditional(String sourceNameZhTraditional) {
		this.sourceNameZhTraditional = sourceNameZhTraditional;
	}

	public String getSourceNameEn() {
		return sourceNameEn;
	}

	public void setSourceNameEn(String sourceNameEn) {
		this.sourceNameEn = sourceNameEn;
	}

	/**
	 * Raw JSON text. JumpInfo.parseFromJson can turn text in its form into a JumpInfo, and returns
	 * null for null, empty or "null".
	 */
	public String getJumpInfo() {
		return jumpInfo;
	}

	public void setJumpInfo(String jumpInfo) {
		this.jumpInfo = jumpInfo;
	}
}
