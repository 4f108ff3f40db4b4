package linguist;

public class PrinterWork implements java.awt.print.Printable {
    public PrinterWork(String a0, java.awt.Font a1) {}
    public int print(java.awt.Graphics a0, java.awt.print.PageFormat a1, int a2) throws java.awt.print.PrinterException { return 0; }
}
