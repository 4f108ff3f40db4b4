/*
 * Builds and runs a modal dialog that edits one resource description, a text file of key=value
 * lines. The constructor uses the numeric type to pick the folder where the description is saved
 * and the template form to read. initForm reads that template and turns each entry into a label
 * plus control, or keeps it as a fixed string, recording it in hm under its key. When OK is
 * pressed, a target file is derived or asked for, and saveResourceInfo writes hm back in template
 * order with a .res extension; approve and infoPath are set for the caller to read once the dialog
 * closes. Helper methods search an office installation tree for the folder and jars that make up
 * an editor class path, and every chooser uses JavaFX when it is ready and Swing otherwise.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import linguist.ui.GridPanel;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * The dialog is the ActionListener for its own OK, Cancel and Remove buttons. Every other button
 * gets an anonymous listener built inside initForm.
 */
public class NewResource extends JDialog implements ActionListener
{
    /**
     * Keys come from the template in reading order. Each value is either a String written back
     * unchanged or the Swing control whose current state saveResourceInfo turns into text, so a
     * key never put here is absent from the saved file.
     */
    private Map hm;
    /**
     * Holds key/value pairs read from an old-format .ini by initImportMap. It is consulted only
     * while initForm runs with imported set to 1, and only for the Start, Finish and Encoding
     * keys.
     */
    private Map importhm;
    /**
     * These are the OK, Cancel and Remove buttons in that order. actionPerformed tells them apart
     * by comparing the event source, and the Enter and Escape bindings call doClick on the first
     * two.
     */
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    /**
     * combo1 to combo5 hold the source/target separator, line ending, text delimiter, style and
     * priority controls. Each is created only when the template contains the matching key, so any
     * of them may stay null.
     */
    private javax.swing.JComboBox combo1;
    private javax.swing.JComboBox combo2;
    private javax.swing.JComboBox combo3;
    private javax.swing.JComboBox combo4;
    private javax.swing.JComboBox combo5;
    /**
     * When present and ticked, the Path button opens a JavaFX directory chooser instead of a file
     * chooser. While it is null, the file chooser is used.
     */
    private javax.swing.JCheckBox chooseFolderBox;
    /**
     * Set to the Class path text field when the template has that key. setLibreOfficeEditor does
     * nothing while it is null, and the Open in tab listener reads its text.
     */
    private javax.swing.JTextField classPathField;
    /**
     * Holds the choices for the source/target separator, including a final empty string as a
     * choice of its own. The combo is editable, so any other text can be typed and saved.
     */
    private String[] ews = {"=",",",";",":","TAB",""};
    /**
     * Holds the line-ending choices. An older saved value of Linux is shown as the OS X/Unix item
     * when the form loads, so saving rewrites it under that name.
     */
    private String[] es = {"Windows","OS X/Unix"};
    /**
     * Holds the only suggested delimiter. The combo is editable, so whatever text is left in it is
     * what gets saved.
     */
    private String[] td = {"\""};
    /**
     * Holds the built-in style item. The Style button can replace it with a file path, shortened
     * to be relative to packagePath when the file lies inside it.
     */
    private String[] styles = {"System Browser"};
    /**
     * Refers to the owner frame. It parents messages and Swing choosers and, for type 9, supplies
     * the resource view to refresh and the options view behind the definitions button.
     */
    private MainView parent;
    // if resource file is approved
    public boolean approve = false;
    /**
     * Set true by the constructor branches that create a new description in a fixed folder. It
     * keeps the Remove button off the dialog, because there is no existing file to delete.
     */
    boolean newres = false;
    /**
     * Starts as the template file that initForm reads. After a Path button choice, the same field
     * holds the chosen location. For imported==0, actionPerformed derives the saved name from its
     * current value.
     */
    private String defaultPath;
    /**
     * Names the sub-folder of the resources tree. The Path button lower-cases it to find its
     * starting folder, and it is empty for types without a sub-folder.
     */
    private String dir;
    /**
     * Before OK, names the folder where the description is written or, for the constructor's final
     * branch, the file itself. After a save it names the .res file actually written, which is what
     * the caller reads.
     */
    public String infoPath;
    /**
     * Names the old .ini file. It is set only when imported is 1 and is used both for reading old
     * values and for naming the new .res file.
     */
    private String importPath;
    /**
     * Holds the path handed in by chooseGlossary. When set, it replaces the template value shown
     * in the Path or Driver file field.
     */
    private String resourcePath;
    
    // editor resource
    private boolean isEditor = false;
    // resource is used to save info from table controls
    private boolean toTable = false;
    
    // type of resource
    private int type;
    
    // imported resource information
    // -1: no import 0: imported 1:old format import
    private int imported = -1;
    
    /**
     * Takes the owner, the dialog title, a path whose meaning depends on ntype, and the type code.
     * For most types, path is the template form and infoPath becomes a fixed folder under
     * packagePath. In the final branch, path is an existing description, used both as template and
     * as save target. Type 9 builds no form here; its form appears only when chooseGlossary is
     * called.
     */
    public NewResource(final MainView owner,final String title,final String path,final int ntype)
    {
        // The dialog is modal, so the caller's setVisible(true) returns only after closeDialog.
        // approve and infoPath can then be read as the result.
        super(owner, title, true);
        
        setResizable(false);
        
        // default path includes full resource info
        defaultPath = path;
        parent = owner;
        
        // Created before initForm fills it. As a LinkedHashMap it keeps template order, which
        // saveResourceInfo reproduces line by line in the output file.
        hm = new LinkedHashMap();
        
        type = ntype;
        
        // Type 6 saves under infos/databases directly, while the other fixed folders below sit
        // under infos/resources.
        if(type == 6)
        {
            dir = "databases"; 
            infoPath = AppPreferences.packagePath+"infos"+"/"+dir;
            newres = true;
        } else if(type == 8)
        {
            dir = "Glossaries"; 
            // The result is packagePath + "infos/resources/Glossaries". Types 9, 0, 10 and 1
            // follow the same pattern with their own dir name.
            infoPath = AppPreferences.packagePath+"infos"+"/resources"+"/"+dir;
            newres = true;
            // Set only for type 8; it keeps the Remove button hidden. Type 9 uses the same folder
            // but defers building its form.
            toTable = true;
        } else if(type == 9)
        {
            dir = "Glossaries"; 
            infoPath = AppPreferences.packagePath+"infos"+"/resources"+"/"+dir;
            newres = true;
        } else if(type == 0 || type == 10)
        {
            dir = "Internet"; 
            infoPath = AppPreferences.packagePath+"infos"+"/resources"+"/"+dir;
            newres = true;
            
            // Type 10 imports a description. A path ending in .ini is the old format and serves
            // only as a data source, while any other path is itself used as the template.
            if(type == 10)
            {
                // default path includes full resource info
                if(path.endsWith(".ini"))
                {
                    imported = 1;
                    // Must be set before initImportMap runs, because that method reads from this
                    // field.
                    importPath = path;
                    
                    // init import of old specification
                    initImportMap();

                    // From here the layout comes from the standard Internet template. Only the
                    // three address and encoding keys take their values from importhm.
                    defaultPath = AppPreferences.packagePath+"forms"+"/"+"InternetAddResource";
                } else
                {
                    // Here the given path is itself a description. On OK, its file name before
                    // .res is reused for the new file under infoPath.
                    imported = 0;
                }
            }
        } else if(type == 1)
        {
            dir = "Images"; 
            infoPath = AppPreferences.packagePath+"infos"+"/resources"+"/"+dir;
            newres = true;
        } else if(type == 3)
        {
            // Type 3 saves directly into infos/resources. The empty dir makes the Path button
            // start at packagePath + "resources/".
            dir = ""; 
            infoPath = AppPreferences.packagePath+"infos"+"/resources";
            newres = true;
        } else
        {
            // Any other type edits an existing description in place: the same path is both
            // template and save target. newres stays false, so Remove can be offered everywhere
            // except the editor.
            if(type == 7)
                isEditor = true;
            
            dir = ""; 
            infoPath = path;
        }

        
        // Type 9 waits for chooseGlossary, which records the chosen path in resourcePath before
        // building the form.
        if(type != 9)
            initForm();
        
        // Runs after initForm because it needs classPathField, which exists only once the Class
        // path entry has been built.
        if(isEditor)
            setLibreOfficeEditor();
    }
    
    /**
     * Fills the editor's class path automatically when it is empty, or when on operatingSystem 0
     * it lacks officebean.jar. The search root depends on operatingSystem: 1 uses /Applications, 0
     * uses C:\Program Files and 2 uses /opt. getLibreOfficePath does the search. The field and the
     * dialog title change only when it returns a complete class path.
     */
    private void setLibreOfficeEditor()
    {
        if(classPathField != null)
        {
            String val = classPathField.getText();
            boolean findOOBeanJar = false;

            if(AppPreferences.operatingSystem == 0 &&
                    val != null && val.length() > 0)
            {
                // On operatingSystem 0, a non-empty class path without officebean.jar is treated
                // like an empty one and searched again.
                int i = val.indexOf("officebean.jar");
                if(i == -1)
                {
                    findOOBeanJar = true;
                }
            }

            if(val == null || val.length() == 0 || findOOBeanJar)
            {
                // find default office path or set by user
                // /Applications /Program Files or /opt
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {    
                        File file = null;
                        if(AppPreferences.operatingSystem == 1)
                        {
                            file = new File("/Applications");
                        } else
                        {
                            if(AppPreferences.operatingSystem == 0) // windows
                            {
                                file = new File("C:\\Program Files");
                            } else if(AppPreferences.operatingSystem == 2) // linux
                            {
                                file = new File("/opt");
                            }
                        }

                        // An operatingSystem value other than 0, 1 or 2 leaves file null, so no
                        // search happens.
                        if(file != null && file.exists() && file.isDirectory())
                        {
                            String p = getLibreOfficePath(file);
                            // An empty result means no complete set of entries was found, so the
                            // existing text and title are kept.
                            if(p.length() > 0)
                            {
                                classPathField.setText(p);
                                setTitle("LibreOffice is ready to connect.");
                            }
                        }//end if
                    }//end run
                }); //end of SwingUtilities
            }//end if
        }//end if
    }//end setLibreOfficeEditor
    
    /**
     * Records the glossary path and builds the form. For type 9 this is the only place initForm
     * runs, and the Path field then shows this path instead of the template value.
     */
    public void chooseGlossary(String path)
    {
        resourcePath = path;
        initForm();
    }//end chooseGlossary
    
    /**
     * Overwrites the file at path with one UTF-8 key=value line per hm entry, in hm's order.
     * Strings are written as stored, text fields as their text, and Priority as its selected
     * index, so the middle item gives 1. Other combos write their selected item, and check boxes
     * write yes or no. An IOException is printed and not passed on.
     */
    private void saveResourceInfo(String path)
    {
        try
        {
            // path to device
            File file = new File(path);
            
            // output stream to device
            FileOutputStream out = new FileOutputStream(file);
          
            BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(out,"UTF-8"));
            
            for (Iterator i = hm.keySet().iterator(); i.hasNext();)
            {
                String key = (String)i.next();
                // read object
                Object o = hm.get(key);
                // read object value
                String val = null;
                // The String case covers the fixed entries: Type, Name for the editor and type 9,
                // the editor's Path, and the type 9 text delimiter.
                if(o instanceof String)
                {
                    val = o.toString();
                } else
                {
                    if(o instanceof JTextField)
                    {
                        JTextField jtf = (JTextField)hm.get(key);
                        val = jtf.getText();
                    } else
                    {
                        if(o instanceof JComboBox)
                        {
                            JComboBox jcb = (JComboBox)hm.get(key);
                            // Priority is stored as a position rather than the localized item
                            // text, so the number in the file does not depend on the user locale.
                            // initForm reads it back with parseInt.
                            if(key.equals("Priority"))
                            {
                                int ind = jcb.getSelectedIndex();
                                val = Integer.toString(ind);
                            } else
                            {
                                val = (String)jcb.getSelectedItem();
                            }
                        } else
                        {
                            if(o instanceof JCheckBox)
                            {
                                JCheckBox jcb = (JCheckBox)hm.get(key);
                                if(jcb.isSelected())
                                    val = "yes";
                                else
                                    val = "no";
                            }//end if
                        }//end if
                    }//end if
                }//end if

                // The readers in this class split each line at its first '=', so a value may
                // itself contain '=' but a key may not.
                awriter.write(key+"="+val);
                awriter.newLine();
            }//end for

            // Closing the writer flushes the buffered lines to the file.
            awriter.close();
            out.close();
        }//end try
        catch(IOException ex)
        {
            ex.printStackTrace();
            approve = false;
            JOptionPane.showMessageDialog(parent,ex.getMessage());
        }//end catch
    }//end saveResourceInfo
    
    /**
     * Runs a depth-first search below file for the OpenOffice-style pieces. It looks for the
     * folder holding soffice or soffice.bin, plus ridl.jar, jurt.jar, juh.jar and unoil.jar, and
     * officebean.jar on operatingSystem 0. Results go into jars, which the whole recursion shares
     * and which is also returned. Keys are fixed, so a later match overwrites an earlier one
     * instead of adding a new entry.
     */
    private LinkedHashMap getOOClassPath(File file,LinkedHashMap jars)
    {
        // Sets the expected entry count: 5, or 6 on operatingSystem 0. The early returns here and
        // the completeness checks in the callers both depend on it.
        int size = 5;
        if(AppPreferences.operatingSystem == 0) // windows
        {
            size++;
        }//end if

        // listFiles gives null for an unreadable folder or a plain file, which simply ends that
        // branch of the search.
        File[] files = file.listFiles();
        if(files != null)
        {
            for(int i=0;i<files.length;i++)
            {
                File file1 = files[i];
                String jpath = file1.getPath();
                
                if(jpath.endsWith("soffice.bin") || jpath.endsWith("soffice"))
                {   
                    // Stores the containing folder, not the program itself, so the joined class
                    // path includes the program folder.
                    jars.put("soffice.bin",file1.getParent());
                } else
                {
                    if(jpath.endsWith("ridl.jar"))
                    {
                        jars.put("ridl.jar",jpath); 
                    } else
                    {
                        if(jpath.endsWith("jurt.jar"))
                        {
                            jars.put("jurt.jar",jpath); 
                        } else
                        {
                            if(jpath.endsWith("juh.jar"))
                            {
                                jars.put("juh.jar",jpath); 
                            } else
                            {
                                if(jpath.endsWith("unoil.jar"))
                                {
                                    jars.put("unoil.jar",jpath); 
                                } else
                                {
                                    if(AppPreferences.operatingSystem == 0 && jpath.endsWith("officebean.jar"))
                                        jars.put("officebean.jar",jpath);
                                    else
                                    {
                                        // Descends only while entries are still missing. The
                                        // recursive call fills the same map, so its return value
                                        // is not needed.
                                        if(jars.size() < size && file1.isDirectory())  
                                            getOOClassPath(file1,jars);
                                    }//end if
                                }//end if
                            }//end if
                        }//end if
                    }//end if
                }//end if
                
                // Checked after every entry, so a completed map ends this level at once. Each
                // enclosing level then sees the full size on its own check and returns as well.
                if(jars.size() == size)
                    return jars;
            }//end for
        }//end if
        
        return jars;
    }//end getOOClassPath    
    
    /**
     * Turns an installation folder, or a parent named Applications or Program Files, into a class
     * path string. Under those two parents, whichever child named libreoffice... listFiles returns
     * first is used. The chosen folder's name then selects the LibreOffice or the
     * OpenOffice/NeoOffice search. The result joins every found value with path.separator and ends
     * with a trailing separator; otherwise it is an empty string.
     */
    private String getLibreOfficePath(File file)
    {
        String path = "";
        String sep = System.getProperty("path.separator");
        
        String dname = file.getName().toLowerCase();
        File f = null;
        // The name comparison is lower-cased, so "Program Files" and "program files" both match.
        if(dname.equals("applications") || dname.equals("program files"))
        {
            File[] files = file.listFiles();
            for(int i=0;i<files.length;i++)
            {
                File file1 = files[i];
                String n = file1.getName().toLowerCase();
                if(n.startsWith("libreoffice"))
                {
                    f = file1;
                    dname = n;
                    break;
                }//end if
            }//end for
        }//end if
        if(f == null)
        {
            f = file;
        }//end if
        // A LibreOffice tree needs only the soffice folder and libreoffice.jar, plus
        // officebean.jar on operatingSystem 0, so the expected size is 2 or 3. Fewer entries leave
        // path empty.
        if(dname.startsWith("libreoffice"))
        {
            LinkedHashMap jars = new LinkedHashMap();
            LinkedHashMap jjars = getLOClassPath(f,jars);
            
            int size = 2;
            if(AppPreferences.operatingSystem == 0) // windows
            {
                size++;
            }//end if
            if(jjars.size() == size)
            { 
                // Values come out in discovery order because the map is a LinkedHashMap. For
                // example, three entries on operatingSystem 0 give "folder;jar;jar;".
                Collection col = jjars.values();
                Iterator it = col.iterator();
                while(it.hasNext())
                {
                    String jar = (String)it.next();
                    path += jar + sep;
                }//end while
            }//end if
        }//end if
        else if(dname.startsWith("openoffice") || dname.startsWith("neooffice"))
        {
            LinkedHashMap jars = new LinkedHashMap();
            LinkedHashMap jjars = getOOClassPath(f,jars);
            
            int size = 5;
            if(AppPreferences.operatingSystem == 0) // windows
            {
                size++;
            }//end if
            if(jjars.size() == size)
            { 
                Collection col = jjars.values();
                Iterator it = col.iterator();
                while(it.hasNext())
                {
                    String jar = (String)it.next();
                    path += jar + sep;
                }//end while
            }//end if
        }//end if

        return path;
    }//end getLibreOfficePath
    
    /**
     * Uses the same depth-first scheme as getOOClassPath for the LibreOffice layout. It looks for
     * the soffice folder, libreoffice.jar and, on operatingSystem 0, officebean.jar. jars is
     * shared and returned, and the search stops as soon as 2 (or 3) distinct keys are present.
     */
    private LinkedHashMap getLOClassPath(File file,LinkedHashMap jars)
    {
        int size = 2;
        if(AppPreferences.operatingSystem == 0) // windows
        {
            size++;
        }//end if
 
        File[] files = file.listFiles();
        if(files != null)
        {
            for(int i=0;i<files.length;i++)
            {
                File file1 = files[i];
                String jpath = file1.getPath();
                
                if(jpath.endsWith("soffice.bin") || jpath.endsWith("soffice"))
                {   
                    jars.put("soffice.bin",file1.getParent());
                } else
                {
                    if(jpath.endsWith("libreoffice.jar"))
                    {
                        jars.put("libreoffice.jar",jpath); 
                    } else
                    {
                        if(AppPreferences.operatingSystem == 0 && jpath.endsWith("officebean.jar"))
                            jars.put("officebean.jar",jpath);
                        else
                        {
                            if(jars.size() < size && file1.isDirectory())  
                                getLOClassPath(file1,jars);
                        }//end if
                    }//end if
                }//end if
                
                if(jars.size() == size)
                    return jars;
                
            }//end for
        }//end if
        
        return jars;
    }//end getLOClassPath    
    
    /**
     * Reads the old .ini at importPath into importhm, splitting each non-empty line at its first
     * '='. Lines without '=' are skipped, and a repeated key keeps its last value. The text is
     * read in the platform default charset, unlike initForm's UTF-8. A read error is printed,
     * leaving importhm with whatever lines were read before it.
     */
    private void initImportMap()
    {
        importhm = new LinkedHashMap();
        try
        {
            File file = new File(importPath);
            FileInputStream fis = new FileInputStream(file);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String line;
            int i;
            while(true)
            {
                line = in.readLine();
                if(line == null)
                {
                    break;
                }//end if
                if(line.length() > 0)
                {
                    i = line.indexOf('=');
                    if(i != -1)
                    {
                        String key = line.substring(0,i);
                        String value = line.substring(i+1);
                        if(value != null && key != null)
                        {
                            importhm.put(key,value);
                        }//end if
                    }//end if
                }//end if
            }//end while

            fis.close();
        }//end try
        catch(IOException ex)
        {
            ex.printStackTrace();
        }   
    }//end initImportMap
    
    /**
     * Reads the template at defaultPath as UTF-8 key=value lines and builds a two-column grid.
     * Each key becomes either a control placed in both hm and the panel, or a String placed in hm
     * only. It then adds the bottom buttons, the Enter and Escape bindings and close handling, and
     * packs the dialog. If the template cannot be read, the error is printed and only entries read
     * before the failure appear.
     */
    private void initForm()
    {
        // A LinkedHashMap keeps template order for both the grid rows and the saved file. A
        // repeated key keeps its first position but takes the last value.
        Map<String,String> entrieshm = new LinkedHashMap();
        
        try
        {
            File file = new File(defaultPath);
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fis,"UTF-8");
            BufferedReader in = new BufferedReader(reader);
            String line;
            int i;
            while(true)
            {
                line = in.readLine();
                if(line == null)
                {
                    in.close();
                    fis.close();
                    break;
                }//end if
                if(line.length() > 0)
                {
                    // Splits at the first '=', so the line "Name=a=b" gives key Name and value
                    // "a=b". A line without '=' is skipped.
                    i = line.indexOf('=');
                    if(i != -1)
                    {
                        String key = line.substring(0,i);
                        String value = line.substring(i+1);
                        if(value != null && key != null)
                        {
                            entrieshm.put(key, value);

                        }//end if
                    }//end if
                }//end if
            }//end while
        }//end try
        catch(IOException ex)
        {
            ex.printStackTrace();
        }//end catch
        


        JPanel jPanel2 = new JPanel();
        jPanel2.setOpaque(false);
        // Uses two columns and any number of rows. Most entries add one left and one right
        // component, which keeps labels and controls paired on the same row.
        jPanel2.setLayout(new java.awt.GridLayout(0,2,10,5));
        JPanel jPanel3 = new JPanel();
        jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT));
        jPanel3.setOpaque(false);
        // Forms the right-aligned button row along the bottom, with extra space above it.
        jPanel3.setBorder(new EmptyBorder(new Insets(10,0,5,0)));
        
        for (Map.Entry<String, String> entry : entrieshm.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            
            // Type is never editable. Its template value is copied straight to the saved file.
            if(key.equals("Type"))
            {
                hm.put(key,value);
            } else
            {
                // True for every key except Name when the dialog is the editor or type 9. In those
                // cases Name goes to the final else, where it is stored unchanged and cannot be
                // edited.
                if((!isEditor && type != 9) || !key.equals("Name"))
                {
                    // check for editor path
                    if(isEditor && key.equals("Path"))
                    {
                        // rename editors archive
                        String s = AppPreferences.packagePath+"lib"+AppPreferences.fs+"editors-1.0.zip";
                        // Before the editor path is read, the old .zip archive is renamed to the
                        // .jar name and a plain editors.jar is deleted. Only editors-1.0.jar is
                        // then expected in lib.
                        File f = new File(s);
                        if(f.exists())
                        {
                            String ss = AppPreferences.packagePath+"lib"+AppPreferences.fs+"editors-1.0.jar";
                            File ff = new File(ss);
                            f.renameTo(ff);
                        }//end if
                        
                        s = AppPreferences.packagePath+"lib"+AppPreferences.fs+"editors.jar";
                        f = new File(s);
                        if(f.exists())
                            f.delete();
 
                        // The stored value is rewritten to match, so saving points the editor at
                        // the renamed jar. The editor path is kept as a string and gets no field
                        // in the form.
                        if(value.equals("lib/editors.jar"))
                            value = "lib/editors-1.0.jar";
                        
                        hm.put(key,value);
                    } else
                    {

                        // set new parameters from old format 
                        if(imported == 1)
                        {
                            // Only Address start, Address end and Encoding take old values, from
                            // Start, Finish and Encoding respectively. A key missing from the old
                            // file keeps the template value.
                            if(key.equals("Address start"))
                            {
                                String imval = (String)importhm.get("Start");
                                if(imval != null)
                                {
                                    value = imval;
                                }//end if
                            } else
                            {
                                if(key.equals("Address end"))
                                {
                                    String imval = (String)importhm.get("Finish");
                                    if(imval != null)
                                    {
                                        value = imval;
                                    }//end if
                                } else
                                {
                                    if(key.equals("Encoding"))
                                    {
                                        String imval = (String)importhm.get("Encoding");
                                        if(imval != null)
                                        {
                                            value = imval;
                                        }//end if
                                    }//end if
                                }//end if
                            }//end if
                        }//end if

                        // create resource form
                        JLabel jLabel = new JLabel();
                        jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                        // The template key doubles as the label text, so Encoding becomes
                        // "Encoding:". The separator entry below overrides this text.
                        jLabel.setText(key+":");

                        if(key.equals("Entry word separator"))
                        {
                            // dictionary word separator
                            jLabel.setText("Source/Target separator:");
                            combo1 = new javax.swing.JComboBox(ews);
                            combo1.setEditable(true);
                            // A new resource with no stored separator starts at TAB. An existing
                            // description shows its saved value, even when that value is empty.
                            if(newres && value.length() == 0)
                                combo1.setSelectedItem("TAB");
                            else
                                combo1.setSelectedItem(value);
                            
                            // Width 400 with the default height. Every field below uses the same
                            // width, so the right column lines up.
                            combo1.setPreferredSize(new java.awt.Dimension(400, combo1.getPreferredSize().height));
                            jPanel2.add(jLabel);
                            jPanel2.add(combo1);
                            // put object into map
                            hm.put(key,combo1);
                        } else
                        {
                            if(key.equals("Entries separator"))
                            {
                                combo2 = new javax.swing.JComboBox(es);
                                combo2.setEditable(true);
                                // An empty value falls back to the running system: operatingSystem
                                // 0 gives Windows, and anything else gives OS X/Unix.
                                if(value.length() == 0)
                                {
                                    if(AppPreferences.operatingSystem == 0)
                                        combo2.setSelectedItem("Windows");
                                    else
                                        combo2.setSelectedItem("OS X/Unix");
                                } else
                                {
                                    if(value.equals("Linux"))
                                        combo2.setSelectedItem("OS X/Unix");
                                    else
                                        combo2.setSelectedItem(value);
                                }//end if
                                combo2.setPreferredSize(new java.awt.Dimension(400, combo2.getPreferredSize().height));
                                jPanel2.add(jLabel);
                                jPanel2.add(combo2);
                                // put object into map
                                hm.put(key,combo2);
                            } else
                            {
                                if(key.equals("Text delimiter"))
                                {
                                    // For type 9, the delimiter is forced to an empty string and
                                    // saved without any control, whatever the template held.
                                    if(type == 9)
                                    {
                                        value = "";
                                        // put object into map
                                        hm.put(key,value);
                                    } else
                                    {
                                        combo3 = new javax.swing.JComboBox(td);
                                        combo3.setEditable(true);
                                        combo3.setSelectedItem(value);
                                        combo3.setPreferredSize(new java.awt.Dimension(400, combo3.getPreferredSize().height));
                                        jPanel2.add(jLabel);
                                        jPanel2.add(combo3);
                                        // put object into map
                                        hm.put(key,combo3);
                                    }//end if
                                } else
                                {
                                    if(key.equals("Priority"))
                                    {
                                        // Builds three localized labels. Their positions 0, 1 and
                                        // 2 are what the file stores.
                                        String[] priorities = {ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("LOW PRIORITY"),
                                                                ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("MEDIUM PRIORITY"),
                                                                ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("HIGH PRIORITY")};
                                        
                                        combo5= new javax.swing.JComboBox(priorities);
                                        // An empty value selects index 1. Otherwise the stored
                                        // text must be an integer from 0 to 2, or parseInt or
                                        // setSelectedIndex throws while the form is being built.
                                        if(value.length() == 0)
                                            combo5.setSelectedIndex(1);
                                        else
                                        {
                                            int ind = Integer.parseInt(value);
                                            combo5.setSelectedIndex(ind);
                                        }//end if
                                        combo5.setPreferredSize(new java.awt.Dimension(400, combo5.getPreferredSize().height));
                                        jPanel2.add(jLabel);
                                        jPanel2.add(combo5);
                                        // put object into map
                                        hm.put(key,combo5);
                                    } else
                                    {
                                        // Path and Driver file get a chooser button in the left
                                        // column instead of a label, with a bold text field on the
                                        // right.
                                        if(key.equals("Path") || key.equals("Driver file"))
                                        {
                                            final JTextField jtf = new JTextField();
                                            jtf.setPreferredSize(new java.awt.Dimension(400, jtf.getPreferredSize().height));
                                            jtf.setMargin(new java.awt.Insets(0, 2, 0, 0));
                                            jtf.setFont(jtf.getFont().deriveFont(java.awt.Font.BOLD));

                                            // A path handed in by chooseGlossary wins over the
                                            // template value.
                                            if(resourcePath != null)
                                            {
                                                jtf.setText(resourcePath);
                                            } else
                                            {
                                                jtf.setText(value);
                                            }//end if

                                            // Moving the caret to 0 makes a long path show its
                                            // beginning rather than its end.
                                            jtf.setCaretPosition(0);

                                            JButton jb = new JButton(key+"...");
                                            // The button's name and client property carry the key
                                            // and the original template value into the shared
                                            // listener. That original value, not the field's
                                            // current text, decides where the chooser opens.
                                            jb.setName(key);
                                            jb.putClientProperty("value",value);
                                            jb.addActionListener(new ActionListener()
                                            {
                                                public void actionPerformed(final ActionEvent e) 
                                                {
                                                    JButton button = (JButton)e.getSource();
                                                    String k = button.getName();
                                                    final String v = (String)button.getClientProperty("value");
                                                    String loc;
                                                    // Picks the starting location. Driver file starts in
                                                    // the home folder. With no stored value, the start
                                                    // is the last glossary folder (type 9 only) or
                                                    // packagePath + "resources/" + dir in lower case. A
                                                    // value starting with resources gets packagePath
                                                    // prefixed, and any other value is used as it is.
                                                    // For example, an empty value with dir Glossaries
                                                    // and no glossaryDir gives packagePath +
                                                    // "resources/glossaries".
                                                    if(k.equals("Driver file"))
                                                    {
                                                        // make path to home directory
                                                        loc = System.getProperty("user.home");
                                                    } else
                                                    {
                                                        if(v.length() == 0)
                                                        {
                                                            // if glossary was not set then get last selected
                                                            if(type == 9 && AppPreferences.glossaryDir.length() > 0)
                                                            {
                                                                loc = AppPreferences.glossaryDir;
                                                            } else
                                                            {
                                                                loc = AppPreferences.packagePath+"resources"+"/"+dir.toLowerCase();
                                                            }//end if

                                                        } else
                                                        {
                                                            if(v.startsWith("resources"))
                                                            {
                                                                loc = AppPreferences.packagePath+v;
                                                            } else
                                                            {
                                                                loc = v;
                                                            }//end if
                                                        }//end if
                                                    }//end if
                                                    
                                                    // JavaFX choosers run on the FX thread via
                                                    // Platform.runLater, and their results come back
                                                    // through invokeLater. Each toolkit's components
                                                    // must only be touched on its own thread.
                                                    if(AppPreferences.isJavaFXReady())
                                                    {
                                                        Platform.runLater(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                try
                                                                {
                                                                    final File file;
                                                                    if(chooseFolderBox != null && chooseFolderBox.isSelected())
                                                                    {
                                                                        final DirectoryChooser fileChooser = new DirectoryChooser();
                                                                        if(type == 9)
                                                                            fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                                                                        // A location that is not a folder opens its parent
                                                                        // folder instead. The file chooser also pre-fills
                                                                        // that location's file name.
                                                                        if(loc != null && loc.length() > 0)
                                                                        {
                                                                            File f = new File(loc);
                                                                            if(f.isDirectory())
                                                                            {
                                                                                fileChooser.setInitialDirectory(f);
                                                                            } else
                                                                            {
                                                                                fileChooser.setInitialDirectory(f.getParentFile());
                                                                            }//end if
                                                                        }//end if

                                                                        // The call blocks the FX thread until the user picks
                                                                        // or cancels. A null result means cancel and leaves
                                                                        // the field as it was.
                                                                        file = fileChooser.showDialog(null);
                                                                    } else
                                                                    {
                                                                        final FileChooser fileChooser = new FileChooser();
                                                                        if(type == 9)
                                                                            fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                                                                        if(loc != null && loc.length() > 0)
                                                                        {
                                                                            File f = new File(loc);
                                                                            if(f.isDirectory())
                                                                            {
                                                                                fileChooser.setInitialDirectory(f);
                                                                            } else
                                                                            {
                                                                                fileChooser.setInitialDirectory(f.getParentFile());
                                                                                fileChooser.setInitialFileName(f.getName());
                                                                            }//end if
                                                                        }//end if
                                                                        file = fileChooser.showOpenDialog(null);
                                                                    }//end if
                                                                    
                                                                    if(file != null)
                                                                    {
                                                                        SwingUtilities.invokeLater(new Runnable()
                                                                        {
                                                                            public void run()
                                                                            {
                                                                                try
                                                                                {
                                                                                   // The URL form uses '/' separators and percent
                                                                                   // escapes, which lets it be compared with
                                                                                   // packagePath and shortened when it lies inside it.
                                                                                   defaultPath = file.toURI().toURL().getPath();
                                                                                }//end try
                                                                                catch(MalformedURLException ex)
                                                                                {
                                                                                   ex.printStackTrace();
                                                                                }//end catch

                                                                                // path to resource
                                                                                if(defaultPath.startsWith(AppPreferences.packagePath+"resources") || defaultPath.startsWith(AppPreferences.packagePath+"lib"))
                                                                                {
                                                                                    // Inside resources or lib, the stored path is made
                                                                                    // relative to packagePath and %20 is turned back
                                                                                    // into a space. With packagePath "/app/", the file
                                                                                    // /app/resources/glossaries/my terms.txt becomes
                                                                                    // "resources/glossaries/my terms.txt".
                                                                                    defaultPath = defaultPath.substring(AppPreferences.packagePath.length());
                                                                                    defaultPath = defaultPath.replaceAll("%20"," ");
                                                                                    jtf.setText(defaultPath);
                                                                                } else
                                                                                {
                                                                                    // Outside the package, the platform path is kept.
                                                                                    // Folders get a trailing separator. For type 9, a
                                                                                    // file that does not exist yet gets ".txt" when the
                                                                                    // whole path contains no '.', so "terms" becomes
                                                                                    // "terms.txt".
                                                                                    defaultPath = file.getPath();
                                                                                    if(file.isDirectory())
                                                                                        defaultPath += AppPreferences.fs;
                                                                                    else
                                                                                    {
                                                                                        if(type == 9 && !file.exists())
                                                                                        {
                                                                                            if(defaultPath.indexOf('.') == -1)
                                                                                                defaultPath += ".txt";
                                                                                        }//end if
                                                                                    }//end if
                                                                                    jtf.setText(defaultPath);
                                                                                }//end if
                                                                            }//end run
                                                                        });//end invokeLater
                                                                    }//end if 
                                                                }//end try
                                                                catch(Exception ex)
                                                                {
                                                                    // Any failure while choosing is shown to the user as
                                                                    // a message on the Swing thread.
                                                                    final String s = ex.getMessage();
                                                                    SwingUtilities.invokeLater(new Runnable()
                                                                    {
                                                                        public void run()
                                                                        {
                                                                            JOptionPane.showMessageDialog(parent,s);
                                                                        }//end run
                                                                    }); //end of SwingUtilities
                                                                }//end catch
                                                            }//end run
                                                       });//end Platform.runLater
                                                    } else // Swing file chooser is used
                                                    {
                                                        // The Swing fallback runs directly on the event
                                                        // thread, accepts files or folders, and applies the
                                                        // same path handling as the JavaFX branch. The title
                                                        // differs by type.
                                                        JFileChooser jch = new JFileChooser(loc);
                                                        if(type == 9)
                                                        {
                                                                jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE GLOSSARY"));
                                                        } else
                                                        {
                                                            jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                                                        }//end if
                                                        jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                                                        // Cancelling or an error leaves both the field and
                                                        // defaultPath unchanged.
                                                        if(JFileChooser.APPROVE_OPTION == jch.showOpenDialog(parent))
                                                        {
                                                            File file = jch.getSelectedFile();
                                                            try
                                                            {
                                                               defaultPath = file.toURI().toURL().getPath();
                                                            }//end try
                                                            catch(MalformedURLException ex)
                                                            {
                                                               ex.printStackTrace();
                                                            }//end catch

                                                            // path to resource
                                                            if(defaultPath.startsWith(AppPreferences.packagePath+"resources") || defaultPath.startsWith(AppPreferences.packagePath+"lib"))
                                                            {
                                                                defaultPath = defaultPath.substring(AppPreferences.packagePath.length());
                                                                defaultPath = defaultPath.replaceAll("%20"," ");
                                                                jtf.setText(defaultPath);
                                                            } else
                                                            {
                                                                defaultPath = file.getPath();
                                                                if(file.isDirectory())
                                                                    defaultPath += AppPreferences.fs;
                                                                else
                                                                {
                                                                    if(type == 9 && !file.exists())
                                                                    {
                                                                        if(defaultPath.indexOf('.') == -1)
                                                                            defaultPath += ".txt";
                                                                    }//end if
                                                                }//end if
                                                                jtf.setText(defaultPath);
                                                            }//end if
                                                        }//end if
                                                    }//end if
                                                }//end actionPerformed
                                            });

                                            // The button takes the left cell, where other entries
                                            // put their label.
                                            jPanel2.add(jb);
                                            jPanel2.add(jtf);
                                            // put object into map
                                            hm.put(key,jtf);
                                        } else
                                        {
                                            // The Style entry pairs an editable combo with a
                                            // chooser button, so either the built-in item or a
                                            // chosen file path can be saved.
                                            if(key.equals("Style"))
                                            {
                                                combo4 = new javax.swing.JComboBox(styles);
                                                combo4.setEditable(true);
                                                combo4.setSelectedItem(value);
                                                combo4.setPreferredSize(new java.awt.Dimension(400, combo4.getPreferredSize().height));
                                                
                                                JButton jb = new JButton(key+"...");
                                                jb.addActionListener(new ActionListener()
                                                {
                                                    public void actionPerformed(ActionEvent e) 
                                                    {
                                                        if(AppPreferences.isJavaFXReady())
                                                        {
                                                            Platform.runLater(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    try
                                                                    {
                                                                        final FileChooser fileChooser = new FileChooser();
                                                                        fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE STYLE"));
                                                                        // The chooser opens in packagePath/styles only when
                                                                        // that folder exists; otherwise JavaFX picks its own
                                                                        // start.
                                                                        File f = new File(AppPreferences.packagePath+"styles");
                                                                        if(f.isDirectory())
                                                                            fileChooser.setInitialDirectory(f);
                                                                            
                                                                        final File file = fileChooser.showOpenDialog(null);

                                                                        if(file != null)
                                                                        {
                                                                            SwingUtilities.invokeLater(new Runnable()
                                                                            {
                                                                                public void run()
                                                                                {

                                                                                    // A chosen file inside packagePath is stored
                                                                                    // relative to it, then selected in the editable
                                                                                    // combo.
                                                                                    String path = file.getPath();
                                                                                    if(path.startsWith(AppPreferences.packagePath))
                                                                                        path = path.substring(AppPreferences.packagePath.length());

                                                                                    combo4.setSelectedItem(path);
                                                                                }//end run
                                                                            });//end invokeLater
                                                                        }//end if 
                                                                    }//end try
                                                                    catch(Exception ex)
                                                                    {
                                                                        final String s = ex.getMessage();
                                                                        SwingUtilities.invokeLater(new Runnable()
                                                                        {
                                                                            public void run()
                                                                            {
                                                                                JOptionPane.showMessageDialog(parent,s);
                                                                            }//end run
                                                                        }); //end of SwingUtilities
                                                                    }//end catch
                                                                }//end run
                                                            });//end Platform.runLater
                                                        } else // use Swing file chooser
                                                        {
                                                            JFileChooser jch = new JFileChooser(AppPreferences.packagePath+"styles");
                                                            jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE STYLE"));
                                                            jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                                                            if(JFileChooser.APPROVE_OPTION == jch.showOpenDialog(parent))
                                                            {
                                                                String path;
                                                                File file = jch.getSelectedFile();

                                                                // The Swing branch accepts folders and gives them a
                                                                // trailing separator before the same packagePath
                                                                // trimming.
                                                                if(file.isDirectory())
                                                                    path = file.getPath()+AppPreferences.fs;
                                                                else
                                                                    path = file.getPath();

                                                                if(path.startsWith(AppPreferences.packagePath))
                                                                    path = path.substring(AppPreferences.packagePath.length());

                                                                combo4.setSelectedItem(path);
                                                            }//end if
                                                        }//end if
                                                    }
                                                });         

                                                jPanel2.add(jb);
                                                jPanel2.add(combo4);
                                                // put object into map
                                                hm.put(key,combo4);
                                            } else
                                            {
                                                if(key.equals("Class path"))
                                                {
                                                    final JTextField jtf = new JTextField();
                                                    jtf.setPreferredSize(new java.awt.Dimension(400, jtf.getPreferredSize().height));
                                                    jtf.setMargin(new java.awt.Insets(0, 2, 0, 0));
                                                    jtf.setFont(jtf.getFont().deriveFont(java.awt.Font.BOLD));
                                                    
                                                    jtf.setText(value);
                                                    
                                                    jtf.setCaretPosition(0);
                                                    
                                                    JButton jb = new JButton(key+"...");
                                                    // The tooltip doubles as the chooser title in both
                                                    // the JavaFX and Swing branches.
                                                    if(isEditor)
                                                    {
                                                        jb.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE LIBREOFFICE INSTALLATION DIRECTORY")); 
                                                    } else
                                                    {
                                                        jb.setToolTipText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE RESOURCE CLASS PATH")); 
                                                    }//end if
                                                    jb.addActionListener(new ActionListener()
                                                    {
                                                        public void actionPerformed(final ActionEvent e) 
                                                        {
                                                            final JButton but = (JButton)e.getSource();
                                                            
                                                            if(AppPreferences.isJavaFXReady())
                                                            {
                                                                Platform.runLater(new Runnable()
                                                                {
                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        try
                                                                        {
                                                                            final File file;
                                                                            // For the editor, a folder is chosen and searched
                                                                            // with getLibreOfficePath. Otherwise one file is
                                                                            // chosen, and its path replaces the field text.
                                                                            if(isEditor)
                                                                            {
                                                                                final DirectoryChooser fileChooser = new DirectoryChooser();
                                                                                fileChooser.setTitle(but.getToolTipText()); 

                                                                                file = fileChooser.showDialog(null);
                                                                            } else
                                                                            {
                                                                                final FileChooser fileChooser = new FileChooser();
                                                                                fileChooser.setTitle(but.getToolTipText());
                                                                                file = fileChooser.showOpenDialog(null);
                                                                            }//end if
                                                                            
                                                                            if(file == null)
                                                                                return;
                                                                            
                                                                            // The search runs on the Swing thread. The field
                                                                            // changes only when a complete class path was found,
                                                                            // so an incomplete search keeps the old text.
                                                                            if(isEditor && file.isDirectory())
                                                                            {
                                                                                SwingUtilities.invokeLater(new Runnable()
                                                                                {
                                                                                   public void run()
                                                                                   {
                                                                                        String p = getLibreOfficePath(file);
                                                                                        if(p.length() > 0)
                                                                                        {
                                                                                            classPathField.setText(p);
                                                                                        }//end if
                                                                                   }//end run
                                                                                });//end SwingUtilities
                                                                            } else
                                                                            {
                                                                                final String path = file.getPath();
                                                                                SwingUtilities.invokeLater(new Runnable()
                                                                                {
                                                                                   public void run()
                                                                                   {
                                                                                        jtf.setText(path);
                                                                                   }//end run
                                                                                });//end SwingUtilities
                                                                            }//end if
                                                                        }//end try
                                                                        catch(Exception ex)
                                                                        {
                                                                            final String s = ex.getMessage();
                                                                            SwingUtilities.invokeLater(new Runnable()
                                                                            {
                                                                                public void run()
                                                                                {
                                                                                    JOptionPane.showMessageDialog(parent,s);
                                                                                }//end run
                                                                            }); //end of SwingUtilities
                                                                        }//end catch
                                                                    }//end run
                                                                });//end Platform.runLater
                                                            } else// Swing is used
                                                            {
                                                                JFileChooser jch = new JFileChooser();
                                                                jch.setDialogTitle(but.getToolTipText());
                                                                jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                                                                // Several files and folders may be picked. Each
                                                                // plain file is appended to the class path followed
                                                                // by path.separator.
                                                                jch.setMultiSelectionEnabled(true);

                                                                if(JFileChooser.APPROVE_OPTION == jch.showOpenDialog(parent))
                                                                {
                                                                    File[] files = jch.getSelectedFiles();

                                                                    String path = "";
                                                                    String sep = System.getProperty("path.separator");
                                                                    for(int j=0;j<files.length;j++)
                                                                    {
                                                                        File file = files[j];

                                                                        if(!file.isDirectory())
                                                                        {
                                                                            path += file.getPath()+sep;
                                                                        } else
                                                                        {
                                                                            // find office bin folder
                                                                            String dname = file.getName().toLowerCase();
                                                                            // A folder named with one of the office prefixes is
                                                                            // searched with the OpenOffice jar list, and here
                                                                            // exactly 5 entries (6 on operatingSystem 0) are required.
                                                                            if(dname.startsWith("openoffice") || dname.startsWith("neooffice") || dname.startsWith("libreoffice"))
                                                                            {
                                                                                LinkedHashMap jars = new LinkedHashMap();
                                                                                LinkedHashMap jjars = getOOClassPath(file,jars);
                                                                                if(jjars.size() == (AppPreferences.operatingSystem == 0 ? 6 : 5))
                                                                                { 
                                                                                    Collection col = jjars.values();
                                                                                    Iterator it = col.iterator();
                                                                                    while(it.hasNext())
                                                                                    {
                                                                                        String jar = (String)it.next();
                                                                                        path += jar+sep;
                                                                                    }//end while

                                                                                    // On success the field is emptied first, so the text
                                                                                    // set below is exactly the collected class path.
                                                                                    jtf.setText("");
                                                                                    JOptionPane.showMessageDialog(parent,ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("LIBREOFFICE CLASSPATH SET SUCCESSFULLY!"));
                                                                                }//end if
                                                                            } else
                                                                            {
                                                                                // Any other folder is appended as it is, followed
                                                                                // by path.separator.
                                                                                path += file.getPath()+sep;
                                                                            }//end if
                                                                        }//end if
                                                                    }//end for

                                                                    // New entries go after whatever the field already
                                                                    // holds. Where the separator is ':', existing
                                                                    // "a.jar:" plus a chosen b.jar gives "a.jar:b.jar:".
                                                                    String field = jtf.getText();
                                                                    jtf.setText(field+path);
                                                                }//end if
                                                            }//end if
                                                        }//end actionPerformed
                                                    });

                                                    // The field is also kept in classPathField, where
                                                    // setLibreOfficeEditor and the Open in tab listener
                                                    // read it.
                                                    jPanel2.add(jb);
                                                    jPanel2.add(jtf);
                                                    // put object into map
                                                    hm.put(key,jtf);
                                                    // set editor classpath field
                                                    classPathField = jtf;
                                                } else
                                                {
                                                    if(key.equals("Read only"))
                                                    {
                                                        // A blank label fills the left cell, so the check
                                                        // box lines up with the column of fields.
                                                        JCheckBox box1 = new JCheckBox(key);
                                                        box1.setOpaque(false);
                                                        // Any case of yes ticks the box, and every other
                                                        // value, empty included, leaves it clear. Saving
                                                        // always writes yes or no.
                                                        if(value.equalsIgnoreCase("yes"))
                                                            box1.setSelected(true);
                                                        else
                                                            box1.setSelected(false);

                                                        jPanel2.add(new JLabel());
                                                        jPanel2.add(box1);
                                                        // put object into map
                                                        hm.put(key,box1);
                                                    } else
                                                    {
                                                        if(key.equals("Match case"))
                                                        {
                                                            JCheckBox box1 = new JCheckBox(key);
                                                            box1.setOpaque(false);
                                                            if(value.equalsIgnoreCase("yes"))
                                                                box1.setSelected(true);
                                                            else
                                                                box1.setSelected(false);

                                                            jPanel2.add(new JLabel());
                                                            jPanel2.add(box1);
                                                            
                                                            // put object into map
                                                            hm.put(key,box1);
                                                        } else
                                                        {
                                                            if(key.equals("Regular expressions only") || key.equals("Non-translatable fragments only"))
                                                            {
                                                                // these entries are neither shown nor saved
                                                            } else
                                                            {
                                                                if(key.equals("POST method"))
                                                                {
                                                                    // Fills a single cell, right-aligned, with no blank
                                                                    // label beside it, unlike Read only and Match case.
                                                                    JCheckBox box1 = new JCheckBox(key);
                                                                    box1.setHorizontalAlignment (SwingConstants.RIGHT);
                                                                    box1.setOpaque(false);
                                                                    if(value.equalsIgnoreCase("yes"))
                                                                        box1.setSelected(true);
                                                                    else
                                                                        box1.setSelected(false);

                                                                    jPanel2.add(box1);
                                                                    // put object into map
                                                                    hm.put(key,box1);
                                                                } else
                                                                {
                                                                    if(key.equals("Block JavaScript"))
                                                                    {
                                                                        // Also fills a single grid cell without a blank
                                                                        // label, so its position depends on the entry placed
                                                                        // before it.
                                                                        JCheckBox box1 = new JCheckBox(key);
                                                                        box1.setOpaque(false);
                                                                        if(value.equalsIgnoreCase("yes"))
                                                                            box1.setSelected(true);
                                                                        else
                                                                            box1.setSelected(false);

                                                                        jPanel2.add(box1);
                                                                        // put object into map
                                                                        hm.put(key,box1);

                                                                    } else
                                                                    {
                                                                        // Every remaining key becomes a labelled text field,
                                                                        // and its text is saved verbatim.
                                                                        JTextField jTextField = new JTextField();
                                                                        jTextField.setMargin(new java.awt.Insets(0, 2, 0, 0));
                                                                        jTextField.setFont(jTextField.getFont().deriveFont(java.awt.Font.BOLD));
                                                                        jTextField.setPreferredSize(new java.awt.Dimension(400, jTextField.getPreferredSize().height));
                                                                        jTextField.setText(value);
                                                                        jTextField.setCaretPosition(0);

                                                                        jPanel2.add(jLabel);
                                                                        jPanel2.add(jTextField);
                                                                        // put object into map
                                                                        hm.put(key,jTextField);
                                                                    }//end if
                                                                }//end if
                                                            }//end if
                                                        }//end if
                                                    }//end if
                                                }//end if
                                            }//end if
                                        }//end if
                                    }//end if
                                }//end if
                            }//end if
                        }//end if
                    }//end if
                } else
                {
                    // put object into map
                    hm.put(key,value);
                }//end if
            }//end if
        }//end for
        
        //dictionary
        if(type == 9)
        {
            // For type 9, adds a definitions button whose settings icon is sized and coloured from
            // the button's own font. It opens the owner's options view.
            JButton optionsButton = new JButton(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("DEFINITIONS"));
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS,optionsButton.getFont().getSize(),optionsButton.getForeground());
            optionsButton.setIcon(ficon);
            optionsButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(final ActionEvent e)
                {
                    parent.showOptions(null,1);
                }//end actionPerformed
            });
            
            jPanel3.add(optionsButton);
        }//end if
        
        // editor only
        if(isEditor && AppPreferences.operatingSystem == 0)
        {
            // Offered only for the editor on operatingSystem 0. Its state is the global
            // editorEmbeded setting, which changes as soon as the box is toggled, even if the
            // dialog is then cancelled.
            JCheckBox optionBox = new JCheckBox("Open in tab");
            optionBox.setSelected(AppPreferences.editorEmbeded);
            optionBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    int k = e.getStateChange();
                    if(k == ItemEvent.SELECTED)
                    {
                        AppPreferences.editorEmbeded = true;
                        // Ticking the box also registers UNO_PATH. The first class path entry not
                        // ending in .jar, such as the soffice folder collected by
                        // getLibreOfficePath, is quoted and passed to setx through cmd.exe, which
                        // stores it as a user environment variable for processes started
                        // afterwards.
                        String p = classPathField.getText();
                        if(p.length() > 0)
                        {
                            String sep = System.getProperty("path.separator");
                            String[] arr = p.split(sep);
                            for(int i=0;i<arr.length;i++)
                            {
                                String string = arr[i];
                                if(string.length() > 0 && !string.endsWith(".jar"))
                                {
                                    string = '"' + string + '"';
                                    
                                    String cmdCommand = "setx UNO_PATH "+string;
                
                                    ProcessBuilder processBuilder = new ProcessBuilder();
                                    // use try/catch to catch windows exeption
                                    processBuilder.command("cmd.exe","/c",cmdCommand);

                                    try
                                    {
                                        try
                                        {
                                            // The process is started but not waited for. A start
                                            // failure is logged and any other throwable is
                                            // ignored, so the box stays ticked either way.
                                            processBuilder.start();  
                                        }//end try
                                        catch(IOException ex)
                                        {
                                            Logger.getLogger(NewResource.class.getName()).log(Level.SEVERE, null, ex);
                                        }//end catch
                                    }//end try
                                    catch(Throwable e1)
                                    {

                                    }//end catch
                                    // Only the first non-jar entry is used.
                                    break;
                                }//end if
                            }//end for
                        }//end if
                    } else
                    {
                        AppPreferences.editorEmbeded = false;
                    }//end if
                }//end itemStateChanged
            });//end ItemListener
            
            jPanel3.add(optionBox);
        }//end if
        // OK, Cancel and Remove all report to this dialog's actionPerformed.
        jButton1 = new javax.swing.JButton();
        jButton1.setText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("OK"));
        jButton1.addActionListener(this);
        jButton2 = new javax.swing.JButton();
        jButton2.setText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(this);
        jButton3 = new javax.swing.JButton();
        jButton3.setText(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("REMOVE"));
        jButton3.addActionListener(this);
        
        jPanel3.add(jButton1);
        // Remove appears only when editing an existing description; new resources, the editor and
        // table resources never show it.
        if(!newres && !isEditor && !toTable)
            jPanel3.add(jButton3);
        
        jPanel3.add(jButton2);

        // A GridPanel becomes the content pane, with the entry grid in the centre and the button
        // row at the bottom.
        GridPanel con = new GridPanel();
        con.setLayout(new BorderLayout());
        setContentPane(con);
        con.setBorder(new EmptyBorder(new Insets(10,10,5,10)));
        con.add(jPanel2,BorderLayout.CENTER);
        con.add(jPanel3,BorderLayout.SOUTH);
        
        // Enter and Escape click OK and Cancel through bindings on the content pane. That input
        // map is Swing's map for when any child has focus, so the keys work from every field.
        con.getActionMap().put("ENTER", new javax.swing.AbstractAction("ENTER") 
        {
             @Override
             public void actionPerformed(java.awt.event.ActionEvent evt) 
             {
                 jButton1.doClick();
             }//end actionPerformed
         });//end AbstractAction

         con.getActionMap().put("ESC", new javax.swing.AbstractAction("ESC") 
         {
              @Override
              public void actionPerformed(java.awt.event.ActionEvent evt) 
              {
                  jButton2.doClick();
              }//end actionPerformed
          });//end AbstractAction

          con.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
          con.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    
        
        // Closing the window acts like Cancel: the dialog is hidden and disposed and nothing is
        // saved.
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                closeDialog();
            }//end windowClosing
        });//end WindowAdapter
        
        // pack sizes the dialog to fit the 400-pixel-wide fields, and setResizable(false) in the
        // constructor keeps it that way.
        pack();
    }//initForm
    
    /**
     * Hides and then disposes the dialog. For this modal dialog, that returns control to the code
     * that showed it.
     */
    void closeDialog()
    {
        setVisible(false);
        dispose();
    }//end closeDialog
    
    // Button clicked.
    public void actionPerformed(ActionEvent e)
    {
        // Cancel closes the dialog without writing anything.
        if(e.getSource() == jButton2)
        {
                closeDialog();
        } else
        {
            // OK chooses the target file f. It is infoPath itself when that is not a folder;
            // otherwise a name comes from the Name field, the imported file, or the Path field, in
            // that order of checks. When none yields a file, a save dialog asks for one.
            if(e.getSource() == jButton1)
            {
                File f = null;
                File file = new File(infoPath);
                if(!file.isDirectory())
                {
                    f = file;
                } else
                {
                    // set resource name
                    Object o = hm.get("Name");
                    // A non-empty Name field gives infoPath/<name>, so Name Wiki is saved as
                    // infoPath/Wiki.res. An empty name leaves f null and leads to the save dialog.
                    if(o != null && o instanceof JTextField)
                    {
                        JTextField field = (JTextField)o;
                        String n = field.getText();
                        if(n.length() > 0)
                        {
                            f = new File(infoPath+"/"+n);
                        }//end if
                    } else
                    {
                        if(imported == 0) // imported resource
                        {
                            // find section name
                            int sn = defaultPath.lastIndexOf(AppPreferences.fs);
                            if(sn != -1)
                            {
                                int en = defaultPath.lastIndexOf(".res");
                                if(en != -1)
                                {
                                    String n = defaultPath.substring(sn,en);
                                    f = new File(infoPath+"/"+n);
                                }//end if
                            }//end if
                        } else
                        {
                            if(imported == 1)// import old format into new one
                            {
                                // find section name
                                int sn = importPath.lastIndexOf(AppPreferences.fs);
                                if(sn != -1)
                                {
                                    int en = importPath.lastIndexOf(".ini");
                                    if(en != -1)
                                    {
                                        String n = importPath.substring(sn,en);
                                        f = new File(infoPath+"/"+n);
                                    }//end if
                                }//end if
                            } else
                            {
                                // get resource path
                                o = hm.get("Path");
                                // An existing file in the Path field gives its name with the last
                                // extension replaced, so terms.txt becomes infoPath/terms.res. A
                                // path that does not exist is kept as typed, and the description
                                // is written beside it as that path plus .res.
                                if(o != null && o instanceof JTextField)
                                {
                                    JTextField field = (JTextField)o;
                                    String p = field.getText();
                                    if(p.length() > 0)
                                    {
                                        f = new File(p);
                                        if(f.exists())
                                        {
                                            String n = f.getName();
                                            int i = n.lastIndexOf(".");
                                            if(i!=-1)
                                                n = n.substring(0, i) + ".res";
                                            f = new File(infoPath+"/"+n);
                                        }//end if
                                    }//end if
                                }//end if
                            }//end if
                        }//end if
                    }//end if
                }//end if

                // Saves directly: approve is set, ".res" is added when missing so Wiki becomes
                // Wiki.res, and infoPath is updated to the written file for the caller.
                if(f != null)
                {
                    approve = true;
                    // add resource extension if needed
                    String fpath = f.getPath();
                    if(fpath.endsWith(".res"))
                    {
                        saveResourceInfo(fpath);
                        infoPath = fpath;
                    } else
                    {
                        fpath += ".res";
                        saveResourceInfo(fpath);
                        infoPath = fpath;
                    }//end if
                    
                    
                    // if dictionary directory resource name
                    if(type == 9)
                    {
                        // For type 9, the owner's resource view refreshes its resource menu after
                        // the file has been written.
                        ResourceView rv = parent.getResourceView();
                        rv.refreshResourceMenu();
                    }//end if
                    
                    closeDialog();
                } else
                {
                    // use new Java FX version
                    if(AppPreferences.isJavaFXReady())
                    {
                        final String fileName;
                        if(f != null)
                            fileName = f.getName();
                        else
                            fileName = null;
                        
                        // No name could be derived, so the user picks the file. The JavaFX dialog
                        // opens in infoPath, or in its parent when infoPath is a file, and the
                        // save then finishes on the Swing thread with the same extension handling.
                        Platform.runLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    final FileChooser fileChooser = new FileChooser();
                                    fileChooser.setTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SAVE RESOURCE INFORMATION"));
                                    // Show save file dialog
                                    if(file.isDirectory())
                                        fileChooser.setInitialDirectory(file);
                                    else
                                        fileChooser.setInitialDirectory(file.getParentFile());
                                    
                                    if(fileName != null && fileName.length() > 0)
                                        fileChooser.setInitialFileName(fileName);
                                    
                                    // A null result means cancel: the dialog stays open and
                                    // nothing is written.
                                    final File fileChosen = fileChooser.showSaveDialog(null);

                                    if(fileChosen != null)
                                    {
                                        SwingUtilities.invokeLater(new Runnable()
                                        {
                                            public void run()
                                            {
                                                approve = true;

                                                String path = fileChosen.getPath();
                                                if(path.endsWith(".res"))
                                                {
                                                    saveResourceInfo(path);
                                                    infoPath = path;
                                                } else
                                                {
                                                    path += ".res";
                                                    saveResourceInfo(path);
                                                    infoPath = path;
                                                }//end if

                                                // if dictionary directory resource name
                                                if(type == 9)
                                                {
                                                    ResourceView rv = parent.getResourceView();
                                                    rv.refreshResourceMenu();
                                                }//end if
                                                
                                                closeDialog();
                                            }//end run
                                        });//end SwingUtilities.invokeLater
                                    }//end if
                                }//end try
                                catch(Exception ex)
                                {
                                    final String s = ex.getMessage();
                                    SwingUtilities.invokeLater(new Runnable()
                                    {
                                        public void run()
                                        {
                                            JOptionPane.showMessageDialog(parent,s);
                                        }//end run
                                    });//end of SwingUtilities
                                }//end catch
                            }//end run
                        });//end Platform.runLater
                    } else // Swing version
                    {
                        // The Swing version of the save dialog accepts files only. Cancelling
                        // keeps the dialog open, and approving saves exactly as the other branches
                        // do.
                        JFileChooser jch = new JFileChooser(file);
                        jch.setFileSelectionMode(JFileChooser.FILES_ONLY);
                        jch.setDialogTitle(ResourceBundle.getBundle("linguist/Bundle",AppPreferences.getUserLocale()).getString("SAVE RESOURCE INFORMATION"));
                        if(f != null)
                        {
                            jch.setSelectedFile(f);
                        }//end if

                        if(JFileChooser.APPROVE_OPTION == jch.showSaveDialog(parent))
                        {
                            approve = true;
                            // add resource extension if needed
                            String path = jch.getSelectedFile().getPath();
                            if(path.endsWith(".res"))
                            {
                                saveResourceInfo(path);
                                infoPath = path;
                            } else
                            {
                                path += ".res";
                                saveResourceInfo(path);
                                infoPath = path;
                            }//end if

                            // if dictionary directory resource name
                            if(type == 9)
                            {
                                ResourceView rv = parent.getResourceView();
                                rv.refreshResourceMenu();
                            }//end if

                            closeDialog();
                        }//end if
                    }//end if
                }//end if
            } else
            {
                // Remove deletes the file at infoPath when it exists and sets approve only in that
                // case. The dialog closes either way.
                if(e.getSource() == jButton3)
                {
                    if(jButton3.isEnabled())
                    {
                        File file = new File(infoPath);
                        if(file.exists())
                        {
                            file.delete();
                            approve = true;
                        }//end if
                        closeDialog();
                    }//end if
                }//end if
            }//end if
        }//end if
    }//end actionPerformed
}//end class NewResource
