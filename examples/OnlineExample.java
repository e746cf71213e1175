import com.teltavel.sdk.framework.Dispatcher;
import com.teltavel.sdk.framework.interfaces.InternetDispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;

/**
 * An online sale over HTTPS: a Dispatcher for the internet, one NewTransaction request built from
 * its template, sent with processRequest, and the fields of the response printed. The gateway is
 * the one named in $SPECTRUM_HOME/config/HTTPSConnectConfig.xml; its certificate must be trusted
 * through javax.net.ssl.trustStore.
 */
public class OnlineExample
{
    public static void main(String[] args) throws Exception
    {
        InternetDispatcherIF dispatcher = new Dispatcher(NetMode.INTERNET);
        try
        {
            RequestIF request = dispatcher.createRequest("NewTransaction");
            request.setField("MerchantID", "123456");
            request.setField("MerchantOrderNumber", "EXAMPLE-0001");
            request.setField("AccountNumber", "4012888888881");
            request.setField("ExpirationDate", "1229");
            request.setField("Amount", "1000");

            ResponseIF response = dispatcher.processRequest(request);
            String[] fields = { "ResponseCode", "AuthorizationCode", "ActionCode", "MerchantOrderNumber", "Amount" };
            for (int i = 0; i < fields.length; i++)
            {
                System.out.println(fields[i] + ": " + response.getField(fields[i]));
            }
        }
        finally
        {
            dispatcher.dispose();
        }
    }
}
