/*
 * Follows a purchase-API request for an unknown product. A session fetched from GameServer
 * supplies the access token and ids for AHGPurchaseAuthInfo. PurchaseApi's securityKey call gets a
 * 404 answer, and AHGPurchaseExceptionModel maps that answer to the API_NOT_FOUND_PRODUCTID_ERROR
 * status code.
 */
package jp.melvoza.game.android.purchase.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solvoria.android.sdk.common.Solvoria;

import java.util.concurrent.atomic.AtomicReference;

import jp.melvoza.game.android.ahg.api.GameCommonApi;
import jp.melvoza.game.android.ahg.api.GetSessionApiResult;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.AHGPurchaseAuthInfo;
import jp.melvoza.game.android.purchase.StatusCode;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseExceptionModel;
import jp.melvoza.poti.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseApiTest {

    @After
    public void tearDown() {
        // Undoes PurchaseApi.create, whose setup would otherwise carry over into the next test.
        PurchaseApi.destroy();
    }

    @Test
    public void unknownProductBecomesProductNotFoundCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GameServer.start();
        GetSessionApiResult session = session(GameServer.signIn("kaede"));
        // Sets up PurchaseApi for the production environment with the SDK's user agent before any
        // request is built or sent.
        PurchaseApi.create(AHGPurchase.Environment.PRODUCTION, Solvoria.getUserAgent());
        // Arguments in order: OAuth client id, access token, asId, user id as text and package
        // name, all from the session fetched above except the first and last.
        PurchaseApiRequest request = new PurchaseApiRequest(new AHGPurchaseAuthInfo(Solvoria.oAuth().getClientId(),
                session.getAccessToken(), session.getAsId(), String.valueOf(session.getAsUserId()), context.getPackageName()));
        // A product id that GameServer does not know.
        request.setProductId("jp.melvoza.poti.coin999");

        AtomicReference<PurchaseApiResponse[]> answer = new AtomicReference<>();
        // The callback receives an array of responses; it is stored whole and the first element is
        // checked.
        new PurchaseApi().securityKey(request, answer::set);
        TestSupport.waitUntil(() -> answer.get() != null);

        PurchaseApiResponse response = answer.get()[0];
        assertEquals(Integer.valueOf(404), response.getStatus());
        // The exception model is built from the response alone; "test" is passed as the first
        // argument and null as the third.
        AHGPurchaseException exception = new AHGPurchaseException(
                AHGPurchaseExceptionModel.getExceptionModelFromApiResponse("test", response, null));
        // A 404 from this call maps to the product-not-found code.
        assertEquals(StatusCode.API_NOT_FOUND_PRODUCTID_ERROR, exception.getErrorCode());
    }

    /**
     * onFailure does nothing here, so a failed session lookup shows up as waitUntil failing after
     * 20 s.
     */
    private static GetSessionApiResult session(String sessionId) {
        AtomicReference<GetSessionApiResult> result = new AtomicReference<>();
        GameCommonApi.getSessionData(sessionId, new GameCommonApi.GameCommonApiCallback() {
            @Override
            public void onSuccess(GetSessionApiResult sessionApiRet) {
                result.set(sessionApiRet);
            }

            @Override
            public void onFailure() {
            }
        });
        TestSupport.waitUntil(() -> result.get() != null);
        return result.get();
    }
}
