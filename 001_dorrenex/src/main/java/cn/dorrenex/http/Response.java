package cn.dorrenex.http;

import java.util.List;

/**
 * The decode server's reply: a result word and one ResultInfo per beacon sent, in the order sent.
 */
public class Response {

	private String result;
	private List<ResultInfo> info;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public List<ResultInfo> getInfo() {
		return info;
	}
}
