/*
 * Mutable record of one dashboard step that can be rendered as an org.json object or as a
 * hand-built JSON string.
 */
package org.openqa.asayer;

import org.json.JSONObject;

public class Step {
  private String label;
  private String input;
  private String info;
  private String id;
  private String ext;
  private String screenshot_url;

  public Step(String label, String input, String info, String id, String ext, String screenshot_url) {
    this.label = label;
    this.input = input;
    this.info = info;
    this.id = id;
    this.ext = ext;
    this.screenshot_url = screenshot_url;
  }

  /**
   * org.json removes a key whose value is null, so a null field is absent from this object rather
   * than present.
   */
  public JSONObject getJSONObject() {
    JSONObject json = new JSONObject();
    json.put("label",label);
    json.put("input",input);
    json.put("info",info);
    json.put("id",id);
    json.put("ext",ext);
    json.put("screenshot_url",screenshot_url);

    return json;
  }

  /**
   * Unlike getJSONObject, every field is quoted, nothing is escaped, and null fields appear as the
   * quoted text null, so a null info gives "info":"null".
   */
  @Override
  public String toString() {
    return "{" +
        "\"label\":\"" + label + '\"' +
        ",\"input\":\"" + input + '\"' +
        ",\"info\":\"" + info + '\"' +
        ",\"id\":\"" + id + '\"' +
        ",\"ext\":\"" + ext + '\"' +
        ",\"screenshot_url\":\"" + screenshot_url + '\"' +
        '}';
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getInput() {
    return input;
  }

  public void setInput(String input) {
    this.input = input;
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getExt() {
    return ext;
  }

  public void setExt(String ext) {
    this.ext = ext;
  }

  public String getScreenshot_url() {
    return screenshot_url;
  }

  public void setScreenshot_url(String screenshot_url) {
    this.screenshot_url = screenshot_url;
  }
}
