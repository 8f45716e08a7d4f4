package cn.dradaria.neoshare.discovery;

import java.io.Serializable;

/**
 * Passed between activities as a Serializable intent extra, so fields and serialVersionUID must
 * stay compatible.
 */
public class Label implements Serializable{
	private static final long serialVersionUID = 1L;
	private String labelId;
	private String labelName;
	private String labelCoverUrl;

	/**
	 * Leaves every field null until set.
	 */
	public Label() {
	}

	/**
	 * The cover URL stays null with this constructor.
	 */
	public Label(String labelId, String labelName) {
		this.labelId = labelId;
		this.labelName = labelName;
	}

	/**
	 * @return the labelId
	 */
	public String getLabelId() {
		return labelId;
	}

	/**
	 * @param labelId
	 *            the labelId to set
	 */
	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	/**
	 * @return the labelName
	 */
	public String getLabelName() {
		return labelName;
	}

	/**
	 * @param labelName
	 *            the labelName to set
	 */
	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	/**
	 * @return the labelCoverUrl
	 */
	public String getLabelCoverUrl() {
		return labelCoverUrl;
	}

	/**
	 * @param labelCoverUrl the labelCoverUrl to set
	 */
	public void setLabelCoverUrl(String labelCoverUrl) {
		this.labelCoverUrl = labelCoverUrl;
	}

	@Override
	public String toString() {
		return "Label [labelId=" + labelId + ", labelName=" + labelName
				+ " labelCover= " + labelCoverUrl + "]";
	}

}
