/*
 * Runs an interactive console scraper. The constructor loops until the user names an existing
 * path, then mainApp reads menu numbers and passes a category label to browse. browse fetches page
 * 1 through pull, lists post titles from getImg and the page count from getPage, then reads
 * commands to switch pages with p plus a number or to pick a post by its listed number. A picked
 * post is scanned by pullImg for image src values, and after a y answer each image is streamed
 * into a folder named after the title under file, with isInside checking both the folder and each
 * file path.
 */
package com.welnevan.demo.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Console scraper. categoryUrls maps each category label to a listing URL prefix, and file is the download
 * base chosen at startup.
 */
public class Pull {
	private Map<String, String> categoryUrls=new HashMap<>();
	private File file;
	public Pull(){
		initCategoryUrls();
		System.out.println("使用前请先设置您的下载目录,例如：D:\\xx\\xx");
		while (true){
			System.out.print("在此处输入目录路径(绝对路径)：");
			// next() reads one whitespace-delimited token, so a path containing spaces is cut at
			// the first space.
			String f = new Scanner(System.in).next();
			file= new File(f);
			if(file.exists()) break;
			System.out.println("不正确的路径,请重新输入");
		}
	}

	/**
	 * 初始化
	 * */
	private void initCategoryUrls(){
		// Keys must match the labels mainApp passes to browse. pull appends the page number, so
		// ".../page/" + 2 gives ".../page/2".
		String site=System.getProperty("site", "https://www.moestack.com");
		categoryUrls.put("美少女", site+"/all/page/");
		categoryUrls.put("兔女郎",site+"/tunvlang/page/");
		categoryUrls.put("旗袍风",site+"/qipaofeng/page/");
		categoryUrls.put("制服君",site+"/zhifujun/page/");
		categoryUrls.put("美腿控",site+"/meituikong/page/");
	}

	/**
	 * 获取页面元素
	 * <p>
	 *     type:页面类型
	 *     i:页面页码
	 * </p>
	 * */
	private Document pull(String type,int i) throws IOException {
		// If type is not a key, get returns null and the URL text starts with "null", so the URL
		// constructor throws MalformedURLException, an IOException.
		return Jsoup.parse(new URL(categoryUrls.get(type)+i), 10000);
	}

	/**
	 * 预获取图片
	 * */
	private List<String> pullImg(String url) throws IOException {
		Document imgs=Jsoup.parse(new URL(url), 10000);
		Elements div=imgs.body().getElementsByClass("entry-content u-text-format u-clearfix");
		List<String> src=new ArrayList<>();
		Pattern pattern;
		Matcher matcher;
		for(Element e : div){
			// getElementsByTag returns e itself when it is a div, plus every nested div, so an src
			// inside nested divs appears more than once in this joined HTML and is added once per
			// appearance.
			String node=e.getElementsByTag("div").toString();
			pattern = Pattern.compile("src=\"(.*?)\"");
			matcher = pattern.matcher(node);
			while(matcher.find()){
				String key=matcher.group();
				// The text between the first and last quote is kept, e.g. src="a/b.jpg" gives
				// a/b.jpg.
				key=key.substring(key.indexOf("\"")+1, key.lastIndexOf("\""));
				src.add(key);
			}
		}
		return src;
	}


	/**
	 * 获取主页【根据请求切换】
	 * */
	private Map<String,String> getImg(Document dom){
		Elements h2=dom.body().getElementsByTag("h2");
		Map<String,String> img=new HashMap<>();
		Pattern pattern01,pattern02;
		Matcher matcher01,matcher02;
		for(Element e : h2){

			String node=e.getElementsByTag("a").toString();
			pattern01 = Pattern.compile("title=\"(.*?)\"");
			matcher01 = pattern01.matcher(node);
			pattern02 = Pattern.compile("href=\"(.*?)\"");
			matcher02 = pattern02.matcher(node);
			// Titles and hrefs are paired by position, so the nth title goes with the nth href,
			// and pairing stops when either runs out.
			while(matcher01.find() && matcher02.find()){
				String key=matcher01.group();
				key=key.substring(key.indexOf("\"")+1, key.lastIndexOf("\""));
				key=key.replace(" ", "");

				String value=matcher02.group();
				value=value.substring(value.indexOf("\"")+1, value.lastIndexOf("\""));
				// Titles with spaces removed become keys and later folder names; a repeated title
				// keeps only its last href, and HashMap order decides the listing numbers.
				img.put(key, value);
			}
		}
		return img;
	}

	/**
	 * 获取当前主题页数
	 * */
	private int getPage(Document dom){
		Elements div=dom.body().getElementsByClass("numeric-pagination");
		Pattern pattern;
		Matcher matcher;
		int page=0;
		int index=0;
		for(Element e : div){
			String node=e.getElementsByTag("a").toString();
			pattern = Pattern.compile(">(.*?)</a");
			matcher = pattern.matcher(node);
			while(matcher.find()){
				String key=matcher.group();
				key=key.substring(key.indexOf(">")+1, key.lastIndexOf("<"));
				// 分页栏中第三个链接的文字即为总页数
				if(index==2)
					page=Integer.parseInt(key);
				// When the pagination holds fewer than three link texts, page stays 0.
				index++;
			}
		}
		return page;
	}

	/**
	 * 程序主函数
	 * */
	public void mainApp(){
		 Scanner s=new Scanner(System.in);
		 String optStr="";int opt=0;
		 while(true){
			 System.out.print("指令输入：");
			 optStr=s.next();
			 try{opt=Integer.parseInt(optStr);}
			 catch(Exception e){
				 // Only exit and help fall through to the checks below; any other word restarts
				 // the loop.
				 opt=-1;
				 if(optStr.equalsIgnoreCase("exit")||optStr.equalsIgnoreCase("help")){}
				 else{
					 System.out.println("请输入正确的指令哦~");
					 System.out.println("输入help或者0可召唤菜单哦~");
					 continue;
				 }
			 }
			 if(optStr.equalsIgnoreCase("help")||opt==0){
				 System.out.println("---菜单---");
				 System.out.println("美少女(1)");
				 System.out.println("兔女郎(2)");
				 System.out.println("旗袍风(3)");
				 System.out.println("制服君(4)");
				 System.out.println("美腿控(5)");
				 System.out.println("退出(exit/6)");
			 }
			 if(optStr.equalsIgnoreCase("exit")||opt==6){
				 System.out.println("下次再见哦，BYE~");
				 destroy();
				 break;
			 }

			 try{
				if(opt==1) browse("美少女");
				 else if(opt==2) browse("兔女郎");
				 else if(opt==3) browse("旗袍风");
				 else if(opt==4) browse("制服君");
				 else if(opt==5) browse("美腿控");
			 }
			 catch(IOException e){
				 System.out.println("网络连接延迟，请检查网络状况");
			 }
			// Only numbers outside 0 to 6 print the error here, since 1 to 5 and 0 are valid and 6
			// breaks out above.
			if(!optStr.equalsIgnoreCase("exit")&&!optStr.equalsIgnoreCase("help")){
				if(opt<0||opt>6){
					System.out.println("请输入正确的指令哦~");
					System.out.println("输入help或者0可召唤菜单哦~");
				}
			}
 		}
	}

	/**
	 * 检查是否有切换网页的请求
	 * */
	private int page(String p){
		try{
			String pi=null;
			// A token such as "p3" gives 3, while "help" gives an empty rest. A token with no p
			// leaves pi null. Both cases end in the catch and return 0.
			if(p.contains("p"))
				pi=p.substring(p.indexOf("p") + 1);
			return Integer.parseInt(pi);
		}
		catch (Exception e){}
		return 0;
	}

	/**
	 * 进行操作的主要函数
	 * */
	private void browse(String opt) throws IOException {
		System.out.println("你已经选择"+opt);
		System.out.println("正在加载"+opt+"所需基本内容,此过程需要联网");

		Document pull= pull(opt,1);
		Map<String,String> img=getImg(pull);
		int page=getPage(pull);
		System.out.println("当前默认为首页,共"+page+"页~");

		int index=0;
		// count ends one past the last listed number, which the range check on optInt relies on.
		int count=1;
		Map<Integer,String> select=new HashMap<>();
		
		for(String key : img.keySet()){
			System.out.print(key+"("+count+")");
			select.put(count,key);
			// Tabs follow index 0, 1 and 2 and a newline follows 3, so four titles print per line.
			if(index++<=2)  System.out.print("\t");
			else{
				index=0;
				System.out.println();
			}
			count++;
		}
		System.out.println("小提示：切换页码请输入p+页码的方式,下载请输入编号进行下载");

		Scanner s=new Scanner(System.in);
		String optStr="";int optInt=0;int optPage=0;String optC="";
		List<String> srcs;
		while(true){
			System.out.print("<"+opt+"> ");
			optStr=s.next();
			optPage=page(optStr);

			if(optStr.equalsIgnoreCase("help")||optStr.equals("0")){
				System.out.println("切换页码请输入p+页码的方式~");
				System.out.println("下载请输入编号进行下载~ ");
				System.out.println("若是想要退出返回主界面请输入exit或者e");
				continue;
			}
			if(optStr.equalsIgnoreCase("exit")||optStr.equalsIgnoreCase("e")) {
				return;
			}
			// page still holds the count from page 1, and when it is 0, every p token falls
			// through to the number parse and is rejected.
			if(optPage>0&&optPage<=page){
				System.out.println("你切换页码为"+optPage);
				System.out.println("正在切换页码,过程需要网络,请稍等...");

				pull= pull(opt,optPage);
				img=getImg(pull);

				// count and select are rebuilt so numbers refer to the new page's titles, while
				// index carries on from the previous listing.
				count=1;
				select=new HashMap<>();
				for(String key : img.keySet()){
					System.out.print(key+"("+count+")");
					select.put(count,key);
					if(index++<=2)  System.out.print("\t");
					else{
						index=0;
						System.out.println();
					}
					count++;
				}
				continue;
			}

			try{optInt=Integer.parseInt(optStr);}
			catch (Exception e){
				System.out.println("请输入正确的指令哦~");
				System.out.println("输入help或者0可召唤帮助哦~");
				continue;
			}
			if(!(optInt<1||optInt>=count)){
				System.out.println("你已选择："+select.get(optInt));
				// The chosen title leads back to its post URL through img.
				srcs=pullImg(img.get(select.get(optInt)));

				System.out.print("共计有"+srcs.size()+"图片,是否下载(y/n)：");
				optC=s.next();
				if(optC.equalsIgnoreCase("y")){
					System.out.println("正在下载,过程需要网络,时间较长请稍等...");
					// The folder is named after the title and must resolve inside file, so a title
					// whose canonical path leaves the base is refused.
					File ig=new File(file, select.get(optInt));
					if(!isInside(file, ig)){
						System.out.println("抱歉,下载过程出现错误,请重新尝试~");
						continue;
					}
					// mkdir returns false when the folder already exists, and files of the same
					// name in it are then overwritten.
					ig.mkdir();
					try {
						for (String src : srcs) {
							// The name is the last path segment with hyphens removed, e.g.
							// .../a-b-1.jpg becomes ab1.jpg.
							String name = src.substring(src.lastIndexOf("/") + 1).replace("-", "");
							File target = new File(ig, name);
							// A name resolving outside ig is skipped without a message.
							if (!isInside(ig, target)) {
								continue;
							}
							URL url = new URL(src);
							// Both streams close after each image, and the 1 MiB buffer copies
							// until read returns -1.
							try (InputStream in = url.openStream(); FileOutputStream out = new FileOutputStream(target)) {
								byte[] b = new byte[1024 * 1024];
								int temp = 0;
								while ((temp = in.read(b)) != -1) {
									out.write(b, 0, temp);
								}
								out.flush();
							}
						}
					}
					catch (Exception e){
						// A failure stops the remaining images of this post, and files already
						// written stay on disk.
						System.out.println("抱歉,下载过程出现错误,请重新尝试~");
						continue;
					}
					System.out.println("OK,下载完成~");
				}
				else if(optC.equalsIgnoreCase("n")){System.out.println("选择已取消...");}
				else{System.out.println("无法判断您的选择~");}
			}
			else {
				System.out.println("请输入正确的指令哦~");
				System.out.println("输入help或者0可召唤帮助哦~");
			}
		}
	}

	/**
	 * 判断路径是否位于指定目录之内
	 * */
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		// The separator is appended so that a sibling such as /data/xx2 does not match base
		// /data/xx, and base itself gives false because /data/xx lacks the trailing separator.
		if (!b.endsWith(File.separator)) b += File.separator;
		return f.getCanonicalPath().startsWith(b);
	}

	/**
	 * 资源清理
	 * */
	private void destroy(){
		// Only the category map is emptied, just before mainApp's loop ends.
		categoryUrls.clear();
	}
}
