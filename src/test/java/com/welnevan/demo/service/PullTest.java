/*
 * Runs Pull.mainApp end to end with scripted console lines and captured console output, against
 * the SiteStub server that startStub launches once for the whole class. Each test calls run with
 * the site URL (or an unused port, to force a network failure) and the user's lines, then checks
 * fixed strings in the output by count or position. The stub process and its URL are static and
 * shared by all tests. run swaps System.in and System.out globally, so the tests must not run in
 * parallel.
 */
package com.welnevan.demo.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives Pull as a user types, against the stand-in site started from stubs/.
 */
class PullTest {
	private static final String MENU="---菜单---";
	private static final String HINT="请输入正确的指令哦~";
	private static Process stub;
	private static String site;

	@TempDir
	File dir;

	@BeforeAll
	static void startStub() throws Exception {
		int port=freePort();
		site="http://localhost:"+port;
		// Uses the running JDK to launch the stub as a single-file source program, with paths
		// relative to the working directory, so tests must start from the project root.
		stub=new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/SiteStub.java", ""+port).inheritIO().start();
		// Polls every 100 ms until the stub accepts a connection; after 302 failed attempts, about
		// 30 seconds, the last connect error is rethrown.
		for(int i=0; ; i++){
			try(Socket s=new Socket("localhost", port)){
				return;
			}
			catch(Exception e){
				if(i>300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopStub(){
		stub.destroy();
	}

	@Test
	void startAndMainMenu(){
		// The bad path is rejected once before the temp dir is accepted.
		String out=run(site, "/no/such/dir", dir.getPath(), "help", "0", "abc", "9", "exit");
		assertEquals(1, count(out, "不正确的路径,请重新输入"));
		assertEquals(2, count(out, MENU));
		assertEquals(2, count(out, HINT));
		assertTrue(out.strip().endsWith("下次再见哦，BYE~"));
	}

	@Test
	void browseAndSwitchPage(){
		String out=run(site, dir.getPath(), "1", "p2", "p3", "help", "e", "help", "exit");
		// With three albums per stub page, page 1 holds the first three titles in sorted order and
		// page 2 holds the fourth.
		String first=out.substring(0, out.indexOf("你切换页码为2"));
		assertTrue(first.contains("共2页") && first.contains("冬日(") && first.contains("夏日(") && first.contains("春日("));
		assertFalse(first.contains("秋日"));
		// "p3" is beyond the two pages, so the first hint marks where page 2's listing ends.
		String second=out.substring(first.length(), out.indexOf(HINT));
		assertTrue(second.contains("秋日(1)"));
		assertTrue(out.contains("若是想要退出返回主界面请输入exit或者e"));
		// help after leaving the category shows the menu alone, and exit the goodbye alone.
		assertEquals(1, count(out, "你已经选择美少女"));
		assertEquals(1, count(out, MENU));
		assertTrue(out.strip().endsWith("下次再见哦，BYE~"));
	}

	@Test
	void networkFailureReturnsToMenu() throws Exception {
		// No server listens on a freshly freed port, so the first fetch fails.
		String out=run("http://localhost:"+freePort(), dir.getPath(), "1", "help", "exit");
		int failure=out.indexOf("网络连接延迟，请检查网络状况");
		assertTrue(failure>=0 && out.indexOf(MENU, failure)>failure);
		assertTrue(out.strip().endsWith("下次再见哦，BYE~"));
	}

	@Test
	void downloadSavesEveryImage() throws Exception {
		File album=new File(dir, "兔女郎写真");
		String out=run(site, dir.getPath(), "2", "1", "y", "e", "exit");
		assertTrue(out.contains("OK,下载完成~"));
		File served=new File("stubs/site/tunvlang/兔女郎 写真");
		assertEquals(served.list().length, album.list().length);
		for(File f : served.listFiles()){
			// Saved images keep the served file names with every '-' removed, and their bytes must
			// match.
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(album, f.getName().replace("-", "")).toPath()));
		}
	}

	@Test
	void cancelledDownloadWritesNothing(){
		String out=run(site, dir.getPath(), "2", "1", "n", "e", "exit");
		assertTrue(out.contains("选择已取消..."));
		// Even the album folder must not be created.
		assertEquals(0, dir.list().length);
	}

	private static String run(String url, String... lines){
		System.setProperty("site", url);
		InputStream in=System.in;
		PrintStream out=System.out;
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		// Pull opens a new Scanner more than once, so each read hands out one line only.
		Iterator<String> it=List.of(lines).iterator();
		// read(byte[],...) gives exactly one line per call and -1 once the lines run out. It
		// assumes the caller's buffer fits the line. The single-byte read throws, so a reader that
		// uses it fails at once.
		System.setIn(new InputStream(){
			public int read(){
				throw new UnsupportedOperationException();
			}

			public int read(byte[] b, int off, int len){
				if(!it.hasNext()) return -1;
				byte[] line=(it.next()+"\n").getBytes(UTF_8);
				System.arraycopy(line, 0, b, off, line.length);
				return line.length;
			}
		});
		// Autoflush and UTF-8 keep the Chinese text whole when the buffer is decoded below.
		System.setOut(new PrintStream(buf, true, UTF_8));
		try{
			new Pull().mainApp();
		}
		finally{
			// Restored in finally so a failing Pull run cannot leave later tests on the fake
			// streams.
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString(UTF_8);
	}

	private static int count(String s, String part){
		// split takes part as a regex, and limit -1 keeps trailing empty pieces: "aXbX" gives
		// three pieces, so 2 matches, where the default limit would give 1.
		return s.split(part, -1).length-1;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed again before the port is
		// returned.
		try(ServerSocket s=new ServerSocket(0)){
			return s.getLocalPort();
		}
	}
}
