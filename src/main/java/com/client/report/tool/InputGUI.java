/*
 * Entry point that hands its arguments to the input GUI.
 */
package com.client.report.tool;

public class InputGUI
{
       public static void main(String args[]) throws Exception
       {
          com.adventnet.zoho.client.report.tool.InputGUI.main(args);
       }
}
