/*
 * Starts one interface for each numbered settings file: settings.ini, then settings1.ini,
 * settings2.ini and so on. Each is looked for in the working directory and then in its parent, and
 * the search stops at the first number found in neither. A headless JVM gets the console NullUI;
 * otherwise each file gets a HolderPanel.
 */
package calmeto;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;

public class Main {
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {

            boolean notfound=false;
            int counter=0;
            while(!notfound)
            {
                File settings=new File("settings"+(counter==0?"":counter)+".ini");
                // With a display, a missing settings.ini is created empty, so number 0 always
                // yields a panel.
                if(!GraphicsEnvironment.isHeadless() && counter==0 && !settings.exists()){

                    System.out.println("Creating: "+settings.getAbsolutePath());
                    FileWriter out = new FileWriter(settings);
                    out.write("");
                    out.close();
                }
                if(!settings.exists()){
                    settings=new File("../settings"+(counter==0?"":counter)+".ini");
                }
                if(settings.exists()){
                    UserInterface ui=GraphicsEnvironment.isHeadless()?new NullUI():new HolderPanel();
                    ui.init(settings);
                    System.out.println(ui.toString());
                    counter++;

                }
                else
                {
                    notfound=true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
