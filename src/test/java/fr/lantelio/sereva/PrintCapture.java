package fr.lantelio.sereva;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps what is handed to the print service, which Robolectric does not run. */
@Implements(PrintManager.class)
public class PrintCapture {
    static PrintDocumentAdapter adapter;

    @Implementation protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
        adapter = document;
        return null;
    }
}
