// Stand-in for the AGP window SDK's callback (jp.co.cyberagent.agp.AsyncCallback): receives the
// SDK's answer (a JSON error) on the main thread.
package jp.co.cyberagent.agp;

public interface AsyncCallback {

    void onPostExecute(String result);
}
