package com.cysarel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cysarel.util.PageLoader;
import com.cysarel.util.StorageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {

  private final TestServer server = new TestServer();

  public PageCacheTest() throws Exception {
  }

  @After public void tearDown() {
    server.close();
  }

  /**
   * "pending" marks that no result has arrived yet, because a real result can be null. await runs
   * the main looper until the callback replaces it.
   */
  private AtomicReference<String> load(String url) {
    AtomicReference<String> result = new AtomicReference<>("pending");
    new PageLoader(url).load(result::set);
    TestServer.await(() -> !"pending".equals(result.get()));
    return result;
  }

  @Test public void cachesPageWithLocalCopiesOfItsResources() throws Exception {
    String path = load(server.base + "pages/ad.html").get();
    String cacheDir = StorageManager.getInstance().getCacheDir();
    assertTrue(path, path.startsWith(cacheDir) && path.endsWith(".html"));
    String html = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    assertTrue(html.contains("Sample playable ad"));
    assertTrue(html, html.contains("href=\"file://" + cacheDir + "/style.css\""));
    // No reference to the server base may remain once every resource has been rewritten to its
    // local copy.
    assertFalse(html.contains(server.base));
    assertTrue(new File(cacheDir, "style.css").exists());

    // The deletion is waited for, not checked at once, so the test passes whether clearCache
    // deletes at once or later.
    StorageManager.getInstance().clearCache();
    TestServer.await(() -> !new File(path).exists());
  }

  @Test public void pageThatCannotBeFetchedGivesNull() {
    assertNull(load(server.base + "pages/missing.html").get());
  }
}
