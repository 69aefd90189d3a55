/*
 * Finds every absolute http or https URL in a src attribute or in a link tag's href with one
 * case-insensitive regex. The results go into a HashSet, which removes duplicates.
 */
package com.cysarel.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从页面内容中找出需要缓存的网络资源地址（src 以及 link 的 href）
 */
final class HtmlParser {

  private static final Pattern RESOURCE = Pattern.compile(
      "(?:<link[^>]*?\\shref|\\ssrc)\\s*=\\s*[\"'](https?://[^\"']+)[\"']",
      Pattern.CASE_INSENSITIVE);

  static Set<String> extractResourceUrls(String html) {
    Set<String> urls = new HashSet<>();
    Matcher matcher = RESOURCE.matcher(html);
    while (matcher.find()) {
      urls.add(matcher.group(1));
    }
    return urls;
  }
}
