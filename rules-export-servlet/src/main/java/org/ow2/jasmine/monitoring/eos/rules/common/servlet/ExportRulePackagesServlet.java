package org.ow2.jasmine.monitoring.eos.rules.common.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.modeler.util.DomUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This servlet exports the differents rule packages to an archive.
 * 
 */
public class ExportRulePackagesServlet extends HttpServlet {

	private static final long serialVersionUID = -4729955174780787192L;
	/**
	 * All generated files go here; it is built from the JVM temp directory, so every request
	 * shares the same folder.
	 */
	private final String tempDir = System.getProperty("java.io.tmpdir")+File.separatorChar+"EoS.temp"+File.separatorChar ;
    private static final int DEFAULT_BUFFER_SIZE = 2048;
    /**
     * Classpath-relative location of the jar copied as the base of every exported bundle.
     */
    private final String BUNDLE_PROTOTYPE_PATH = "WEB-INF/lib/rules-bundle-prototype.jar";
    private final String BUNDLE_RULES_PATH = "rules/";
    

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try
        {
            res.setContentType("text/xml");
            ServletOutputStream out = res.getOutputStream();
            out.println("<response>");
            // mkdirs creates the folder on first use and simply returns false when it already
            // exists.
            File tmpDirFile = new File(tempDir);           
            tmpDirFile.mkdirs();
            // The per-second timestamp is appended to every generated file name, for example
            // "alarms" becomes "alarms_2000-01-31_08-05-09.drl".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String date = dateFormat.format(new Date());
            List<File> files = new ArrayList<File>();
            
            // Creates the .drl files
            Node packages = ConvertStringToNode(req.getParameter("packages"));         
            // ConvertStringToNode returns the Document node, so its first child is the root
            // element whose children are the packages.
            packages = packages.getFirstChild();
            for (int i=0; i<packages.getChildNodes().getLength(); i++) {
            	Node drlFile = packages.getChildNodes().item(i);
            	// Whitespace text and other non-element children between packages are skipped.
            	if (drlFile.getNodeType() != Node.ELEMENT_NODE) continue;
            	// Keep only the last path element so the file stays in the temporary directory
            	String drlName = new File(DomUtil.getChild(drlFile, "name").getTextContent()).getName();
                File file = new File(tempDir+drlName+"_"+date+".drl");
                FileOutputStream fileOutStream = new FileOutputStream(file);
                // getBytes uses the platform default charset for the rule source.
                fileOutStream.write(DomUtil.getChild(drlFile, "source").getTextContent().getBytes());
                fileOutStream.close();
                files.add(file);
            }
            
            // A missing "output" parameter gives null here and the equals call throws, which ends
            // in a ServletException.
            String targetOutput = req.getParameter("output");
            // Build .jar bundle archive
            if (targetOutput.equals("bundle")) 
            {
		            File jarFile = new File(tempDir+"rules-bundle_"+date+".jar");
		            BufferedInputStream origin = null;
			        FileOutputStream dest = new FileOutputStream(jarFile);
			        ZipOutputStream jarOut = new ZipOutputStream(new BufferedOutputStream(dest));
			        byte data[] = new byte[DEFAULT_BUFFER_SIZE];
			        // getResource returns null when the prototype jar is not on the class loader's
			        // path.
			        URL protoBundlePath = this.getClass().getClassLoader().getResource(BUNDLE_PROTOTYPE_PATH); 
			        File protoBundle = new File(protoBundlePath.getPath());
			        ZipInputStream protoBundleIn = new ZipInputStream(new FileInputStream(protoBundle));
			        
			        ZipEntry protoBundleEntry = protoBundleIn.getNextEntry();
			        // Copy initial bundle archive
	                while (protoBundleEntry!=null) {
			        	// Only the entry name is copied, so the output stream computes size, CRC
			        	// and compression for the rewritten content.
			        	jarOut.putNextEntry(new ZipEntry(protoBundleEntry.getName()));
			        	
			           	// Update the Bundle symbolic name
			           	if (protoBundleEntry.getName().equals("META-INF/MANIFEST.MF")) {
			        		ByteArrayOutputStream manifestFile = new ByteArrayOutputStream();
				           	int count;		        							        	
					        // The manifest is buffered whole because its text has to be edited
					        // before writing.
					        while ((count = protoBundleIn.read(data, 0, DEFAULT_BUFFER_SIZE)) > 0) {
					        	manifestFile.write(data, 0, count);
					        }
		                    String manifestFileContent = manifestFile.toString();
		                    // The current milliseconds are inserted right after the header key, so
		                    // "Bundle-SymbolicName: rules" becomes "Bundle-SymbolicName:
		                    // 1234rules", giving each export a distinct symbolic name.
		                    manifestFileContent = manifestFileContent.replaceFirst("Bundle-SymbolicName: ", 
		                    		"Bundle-SymbolicName: "+System.currentTimeMillis());
		                   	jarOut.write(manifestFileContent.getBytes());
		                } else {
			        		int count;		        							        	
					        while ((count = protoBundleIn.read(data, 0, DEFAULT_BUFFER_SIZE)) > 0) {
					        	jarOut.write(data, 0, count);
					        }	
			           	}
			           	protoBundleEntry = protoBundleIn.getNextEntry();
	        		}
                protoBundleIn.close();
			    // Add rules to the jar archive
			    for (int i=0; i<files.size(); i++) {
			        FileInputStream fi = new FileInputStream(files.get(i));
			        origin = new BufferedInputStream(fi, DEFAULT_BUFFER_SIZE);
			        // Rule files keep their timestamped names inside the rules/ folder of the
			        // bundle.
			        ZipEntry newEntry = new ZipEntry(BUNDLE_RULES_PATH+files.get(i).getName());
			        jarOut.putNextEntry(newEntry);
			        int count;
			        while((count = origin.read(data, 0, DEFAULT_BUFFER_SIZE)) > 0) {
			        	jarOut.write(data, 0, count);
			        }
			        origin.close();
			    }
			    // Closing the zip stream writes the central directory and flushes to disk; the
			    // file length read below is only complete after this.
			    jarOut.close(); 
			    // Sizes use integer division, so a 1500-byte archive reports size="1" and anything
			    // under 1024 bytes reports 0.
			    out.println("<file path=\""+jarFile.getAbsolutePath()+"\" "+
						 	         "name=\""+jarFile.getName()+"\" "+
						 	         "size=\""+(jarFile.length()/1024)+"\" "+
						 	         "/>");
            }
            // Build .zip archive of several files, or return the single file
            else
            {
	          	// Only the zip path is taken for several files; with exactly one file its .drl is
	          	// reported directly.
	          	if (files.size() > 1) 
	          	{
			        File zipFile = new File(tempDir+"DRL_packages_"+date+".zip");
			        BufferedInputStream origin = null;
			        FileOutputStream dest = new FileOutputStream(zipFile);
			        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest));
			        byte data[] = new byte[DEFAULT_BUFFER_SIZE];
			        for (int i=0; i<files.size(); i++) 
			        {
			           	FileInputStream fi = new FileInputStream(files.get(i));
			            origin = new BufferedInputStream(fi, DEFAULT_BUFFER_SIZE);
			            ZipEntry entry = new ZipEntry(files.get(i).getName());
			            zipOut.putNextEntry(entry);
			            int count;
			            while((count = origin.read(data, 0, 
					             DEFAULT_BUFFER_SIZE)) != -1) {
			               zipOut.write(data, 0, count);
			            }
			            origin.close();
			        }       
			        zipOut.close();   
			        out.println("<file path=\""+zipFile.getAbsolutePath()+"\" "+
						         	         "name=\""+zipFile.getName()+"\" "+
						         	         "size=\""+(zipFile.length()/1024)+"\" "+
						         	         "/>");
	          	} else {
	          		// When the request held no package elements, files is empty and get(0) throws,
	          		// which surfaces as a ServletException.
	          		out.println("<file path=\""+files.get(0).getAbsolutePath()+"\" "+
						 	         "name=\""+files.get(0).getName()+"\" "+
						 	         "size=\""+(files.get(0).length()/1024)+"\" "+
						 	         "/>");
	          	}
	          }
            // The closing tag is written only on success; an exception leaves the response body
            // without it.
            out.println("</response>");
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }
	
    /**
     * Parses the string with the default platform encoding and returns the Document itself rather
     * than its root element, so callers must step to the first child.
     */
    public static Node ConvertStringToNode(final String xml) throws Exception
    {
        Node result = null;
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations to prevent external entity resolution
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        final DocumentBuilder constructeur = factory.newDocumentBuilder();
        final ByteArrayInputStream Bis1 = new ByteArrayInputStream(xml.getBytes());
        final Document document = constructeur.parse(Bis1);
        final Element root = document.getDocumentElement();
        // The parent of the document element is the Document node.
        result = root.getParentNode();
        return result;
    }
	
}
