/*
 * Plain bean for the phone's cell network identity, sent inside HttpData; Gson writes each field
 * under its own name, so renaming a field changes the JSON key.
 */
package cn.dorrenex.http;

public class CellId {

	/**
	 * Network type as text; the sample data in IBeaconHttpClient uses "NETWORK_TYPE_LTE".
	 */
	private String mode;
	private String country_code;// 3 digit country code,中国460
	private String area_code;
	/**
	 * All values are strings, so codes such as network "00" keep their leading zeros.
	 */
	private String network_code;
	private String cell_code;
	private String cell_id;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public String getArea_code() {
		return area_code;
	}

	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}

	public String getNetwork_code() {
		return network_code;
	}

	public void setNetwork_code(String network_code) {
		this.network_code = network_code;
	}

	public String getCell_code() {
		return cell_code;
	}

	public void setCell_code(String cell_code) {
		this.cell_code = cell_code;
	}

	public String getCell_id() {
		return cell_id;
	}

	public void setCell_id(String cell_id) {
		this.cell_id = cell_id;
	}

}
