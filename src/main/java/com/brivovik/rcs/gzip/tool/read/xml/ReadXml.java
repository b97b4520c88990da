/*
 * Reads single values from small XML documents with dom4j, and moves raw bytes between streams,
 * strings and timestamped temporary files. Each parsing method builds a fresh reader through
 * newReader, parses the whole file and pulls one element by tag name. writeTemp and writeXML both
 * get their target from randomFile, which creates the dir/name folder first and then names the
 * file after the current time plus a step suffix. readContent and readTemp read such files back,
 * as a byte array or as an open stream.
 */
package com.brivovik.rcs.gzip.tool.read.xml;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class ReadXml {

	private ReadXml() {

	}

	/**
	 * Shared by every randomFile call; the pattern separates time fields with spaces rather than
	 * colons, and S appends milliseconds directly after the seconds.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH mm ssS");

	// 创建不解析外部实体的读取器
	private static SAXReader newReader() throws DocumentException {
		SAXReader read = new SAXReader();
		try {
			// With both external entity features off, entity references to outside files or URLs
			// are not resolved during parsing.
			read.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			read.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (SAXException e) {
			// Wrapping the SAXException lets callers handle setup failures and parse failures
			// through the same DocumentException.
			throw new DocumentException(e.getMessage(), e);
		}
		return read;
	}

	@SuppressWarnings("unchecked")
	// 将当前文档的头部信息供调用
	public static Map<String, String> readHead(File xml)
			throws DocumentException {

		SAXReader read = newReader();
		Document document = read.read(xml);

		Element root = document.getRootElement();
		// If the root has no head child, head is null and the next line throws
		// NullPointerException.
		Element head = root.element("head");
		Iterator<Element> it = head.elementIterator();

		Map<String, String> headInfo = new HashMap<String, String>();
		while (it.hasNext()) {
			Element item = it.next();
			// A later child with the same tag name replaces the earlier value in the map.
			headInfo.put(item.getName(), item.getText());
		}
		return headInfo;
	}

	// 获取URL地址
	public static String readURL(File xml) throws DocumentException {
		SAXReader read = newReader();
		Document document = read.read(xml);

		Element root = document.getRootElement();
		// A missing SyncHdr or RespURI element makes the following call throw
		// NullPointerException.
		Element head = root.element("SyncHdr");
		Element url = head.element("RespURI");

		return url.getText();

	}

	public static String[] readStep(File xml) throws DocumentException {
		SAXReader read = newReader();
		Document document = read.read(xml);

		Element root = document.getRootElement();
		Element head = root.element("steps");

		String step = head.getText();

		// For example, "a@b@c" gives three entries, while String.split drops trailing empty
		// strings, so "a@@" gives just ["a"].
		String[] steps = step.split("@");

		return steps;

	}

	// 读取分段文件中的内容
	public static byte[] readContent(File steps) {
		// The buffer is sized from the file length at call time, so an empty file returns an empty
		// array.
		byte[] xml = new byte[(int) steps.length()];
		InputStream fin = null;
		try {

			fin = new FileInputStream(steps);
			// readFully blocks until the array is full, and throws EOFException if the file is
			// shorter than the length taken above.
			new DataInputStream(fin).readFully(xml);

		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
					// A failed close is only printed, so the bytes already read are still
					// returned.
					e.printStackTrace();
				}
		}
		return xml;
	}

	// 将输入流写入临时文件
	public static File writeTemp(InputStream in, String dir, String name,
			String step) {
		File temp = randomFile(dir, name, step);
		FileOutputStream fout = null;
		BufferedInputStream inp = new BufferedInputStream(in);
		try {
			// The whole stream is held in memory before anything is written.
			byte[] msg = inp.readAllBytes();
			fout = new FileOutputStream(temp);
			fout.write(msg);
			fout.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (inp != null) {
				try {
					// Closing the buffered wrapper also closes the caller's stream.
					inp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 写入完成后关闭输出流，一定要关闭
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return temp;
	}

	// 将字符串内容写入临时文件
	public static File writeXML(String content, String dir, String name,
			String step) {
		File temp = randomFile(dir, name, step);
		FileOutputStream fout = null;
		// getBytes uses the platform default charset.
		byte[] xmlByte = content.getBytes();
		try {
			fout = new FileOutputStream(temp);
			fout.write(xmlByte);
			fout.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// 写入完成后关闭输出流，一定要关闭
			try {
				if (fout != null)
					fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	// 返回临时文件及对应的文件夹
	private static File randomFile(String dir, String name, String step) {

		// The resulting path is dir/name/<timestamp>_step.
		String tempFileName = format.format(new Date());
		// 判断文件夹是否存在
		makeDir(dir, name);

		// 创建临时文件的名称
		File temp = new File(dir + '/' + name + '/' + tempFileName + '_'
				+ step);

		return temp;
	}

	// 创建新的文件夹
	private static File makeDir(String dir, String name) {
		File dirs = new File(dir + '/' + name);
		if (!dirs.exists()) {
			// mkdir creates only the last folder level and its result is ignored; if dir itself is
			// missing, opening the file later fails with FileNotFoundException, which the writers
			// wrap in UncheckedIOException.
			dirs.mkdir();
		}
		return dirs;
	}

	// 获得文件流
	public static InputStream readTemp(File temp) {
		BufferedInputStream bf = null;
		try {
			FileInputStream fin = new FileInputStream(temp);
			bf = new BufferedInputStream(fin);
		} catch (FileNotFoundException e) {
			// When the file cannot be opened, null is returned; otherwise the caller owns the
			// stream and must close it.
			e.printStackTrace();
		}

		return bf;
	}

}
