/*
 * Rebuilds an app package from a template, driven by command-line arguments. Mode "d" clears an
 * output directory, extracts a zip into it and, if AndroidManifest.xml exists there, rewrites it
 * through AxmlReader and AxmlWriter with a new package name, version name and version code. Mode
 * "p" rewrites one manifest file to a given path. Mode "b" zips a directory's top-level entries
 * into a new archive and passes it to SignApk.main. Every mode needs at least six arguments, or
 * main does nothing.
 */
package pxb.android.axml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class Pack {
	public static byte[] readFile(File in) throws IOException {
		final InputStream is = new FileInputStream(in);
		byte[] xml = new byte[is.available()];
		is.read(xml);
		is.close();
		return xml;
	}

	/**
	 * Parses the binary manifest and replays it through an AxmlVisitor into the writer. The
	 * rebuilt bytes reach disk only when outXml is non-null. Exceptions are printed and rethrown,
	 * and both streams are closed in finally.
	 */
	private static void modify(String xml,String outXml,String pkg, String versionName, int versionCode) throws Exception {

		AxmlReader rd = null;
		AxmlWriter wr = null;
		FileOutputStream fos = null;
		FileInputStream fis=null;
		try {
			fis=new FileInputStream(xml);
			rd = AxmlReader.create(fis);
			wr = new AxmlWriter();
			// The new values are set as static state on AxmlWriter before accept runs the visitor.
			AxmlWriter.setNewPackageName(pkg,versionName,versionCode);
			rd.accept(new AxmlVisitor(wr));
			byte[] modify=wr.toByteArray();
			if(outXml!=null)
			{
				fos=new FileOutputStream(new File(outXml));
				fos.write(modify);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}finally {
			if(fis!=null)
			{
				try {
					fis.close();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(fos!=null)
			{
				try {
					fos.close();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Children are deleted first, so each directory is already empty when its own delete runs.
	 */
	public static void deleteDirectory(File dir) {

		if (dir.isDirectory()) {
			File[] files=dir.listFiles();
			if(files!=null)
			{
				for (File file :files) {
					deleteDirectory(file);
				}
			}
		}

		dir.delete();
	}


	public static void zipDirectory(String sourceDirPath, String zipFilePath) throws Exception {


		ZipFile zipFile=new ZipFile(zipFilePath);
		File sourceDir=new File(sourceDirPath);
		ZipParameters zipParameters=new ZipParameters();
		zipFile.setCharset(StandardCharsets.UTF_8);
		zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
		// 设置是否加密文件（这里不加密）
		zipParameters.setEncryptFiles(false);
		// 需要添加压缩的文件或文件夹


// 遍历
		File[] files=sourceDir.listFiles();

		// Subdirectories are added as folders, while plain files are gathered into one addFiles
		// call. This puts entries at the archive root rather than under sourceDir's own name.
		if (files != null){
			List<File> fileList=new ArrayList<>();
			for(File f: files){
				// 如果是文件夹
				if(f.isDirectory())
					// 压缩整个文件夹
					zipFile.addFolder(f,zipParameters);
				else
					// 添加文件到压缩包
					fileList.add(f);
			}
			if(fileList.size()>0)
				zipFile.addFiles(fileList,zipParameters);

		}
	}
	/**
	 * Unlike zipDirectory, this adds sourceDir itself, so a directory appears as a folder entry
	 * named after it. No charset is set here.
	 */
	public static void zipDirectoryContents(String sourceDirPath, String zipFilePath)throws Exception {
		ZipFile zipFile=new ZipFile(zipFilePath);
		File sourceDir=new File(sourceDirPath);
		ZipParameters zipParameters=new ZipParameters();
		zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
		zipParameters.setEncryptFiles(false);


			addFilesToZip(zipFile,sourceDir,zipParameters);


	}
	private static  void addFilesToZip(ZipFile zipFile, File file, ZipParameters zipParameters) throws Exception {
		if (file.isDirectory()){
			zipFile.addFolder(file,zipParameters);
		}else{
				zipFile.addFile(file,zipParameters);
		}

	}
	public static void main(String[] args) throws Exception {

		if(args.length>1) {
			// For example, "d tpl.zip out com.example.app 1.2 12" extracts tpl.zip into out and
			// stamps package com.example.app, version name 1.2 and version code 12 onto
			// out/AndroidManifest.xml.
			if(args[0].equals("d")&&args.length>=6){
				ZipFile zipFile=new ZipFile(args[1]);
				File outdir=new File(args[2]);
				if (outdir.exists())
					deleteDirectory(outdir);

				System.out.println("开始解压模板");


				zipFile.setCharset(StandardCharsets.UTF_8);
				zipFile.extractAll(args[2]);
				System.out.println("解压模板完成开始修改包名,版本信息");
				String xmlfile = new File(outdir, "AndroidManifest.xml").getAbsolutePath();
				String newxmlfile = new File(outdir, "AndroidManifest.xml.new").getAbsolutePath();
				File oldXmlFile = new File(xmlfile);
				if (oldXmlFile.exists()) {
					// The manifest is written to a sibling ".new" file while the original is read.
					// The original is then deleted and the new file renamed over it.
					modify(xmlfile,newxmlfile,args[3], args[4], Integer.parseInt(args[5]));
					oldXmlFile.delete();
					File newXmlFile = new File(newxmlfile);
					newXmlFile.renameTo(oldXmlFile);//重命名覆盖
				}


			}else if(args[0].equals("p")&&args.length>=6){//直接修改AndroidManifest.xml
				modify(args[1],args[2],args[3], args[4], Integer.parseInt(args[5]));
			}else if(args[0].equals("b")&&args.length>=6){

				System.out.println("开始重新打包APK");
				File file=new File(args[2]);
				// An existing archive is removed first, so ZipFile creates a fresh one instead of
				// adding to its entries.
				if(file.exists())
					file.delete();
				zipDirectory(args[1],args[2]);
				System.out.println("开始签名:"+args[2]);
				// args[3] and args[4] pass through unchanged, followed by the new archive path and
				// args[5].
				SignApk.main(new String[]{args[3],args[4],args[2],args[5]});
				System.out.println("打包APK完成:"+args[5]);



			}
		}

	}
}
