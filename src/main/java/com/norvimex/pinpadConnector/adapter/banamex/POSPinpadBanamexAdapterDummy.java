/*
 * Simulates a card pinpad without using a serial device. Each command sets the manager's send and
 * response type to a command constant, stores canned request and response DTOs on the manager's
 * PinpadResponseDTO, and pushes the manager's ResponseMessage to the registered listener. The
 * static responseNumber picks which fixed card scenario the read, sign and confirm answers return.
 * Only the read-card methods and sendMessageStartInject call initManager, so one of them must run
 * before confirm, cancel, inject, bins, sign or the DTO accessors, which reuse that manager.
 */
package com.norvimex.pinpadConnector.adapter.banamex;

import com.norvimex.pinpadConnector.PinpadConstant;
import com.norvimex.pinpadConnector.adapter.IPOSPinpadAdapter;
import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadConfirmResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.pinpadConnector.util.PinpadUtil;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adaptador de prueba del Pinpad
 * No se comunica con ningun dispositivo; arma respuestas simuladas segun responseNumber
 * y las entrega al listener a traves del manager
 */

 public class POSPinpadBanamexAdapterDummy implements IPOSPinpadAdapter {

        /**
         * Null until initManager runs, and rebuilt each time it runs; every other command and
         * accessor dereferences it, so they need a prior read-card or start-inject call.
         */
        protected POSPinpadBanamexManager manager;
        protected static Logger logger = Logger.getLogger(POSPinpadBanamexAdapterDummy.class);
        /**
         * Stays null until setListener is called; while it is null, sendDeviceEvent builds the
         * response but delivers it to no one.
         */
        protected IListener listener=null;

        /**
         * Static, so one value drives all instances. Values 1 and 4 give a chip-read card, 2 a
         * band-read card with a token block, and 3 a band-read card with track data. Any other
         * value leaves the read response empty, and value 4 also leaves the signature unset.
         */
        public static int responseNumber = 1;

        /**
         * No manager exists after construction; initManager creates it later.
         */
        public POSPinpadBanamexAdapterDummy(Map config) {

        }
            /**
             * Builds the simulated read answer from responseNumber and from the isReadBin flag of
             * the read request already stored on the manager, so that request must be set first. A
             * BIN read fills only binResponse and the BIN; otherwise the full card record is set.
             * For example, responseNumber 3 with isReadBin false yields both tracks, expiration
             * 2503 and band input, but no cryptogram or application ID.
             */
            protected PinpadReadCardResponseDTO getReadCardResponse() {
                PinpadReadCardResponseDTO response = new PinpadReadCardResponseDTO();
                if(responseNumber==1 || responseNumber==4){
                    if(manager.getPinpadResponseDTO().getPinpadReadCardDTO().isReadBin()){
                        response.setBinResponse(true);
                        response.setBin("5288430454153496");
                    }else{
                        response.setAccountNumber("5288430454153496");
                        response.setApplicationID("07A000000032010   6");
                        response.setCriptograma("arqc");
                        response.setFirmaElectronica(false);
                        response.setSinFirma(false);
                        response.setCommunication("ENCRYP");
                        response.setCvv(null);
                        response.setExpirationDate(null);
                        // SMART_CHIP marks scenarios 1 and 4 as chip reads, while scenarios 2 and
                        // 3 report band input.
                        response.setInput(PinpadConstant.SMART_CHIP);
                        response.setNip(false);
                        response.setPinpadName("PRUEBA PINPAD DUMMY");
                        response.setReverseForty(false);
                        // Fixed token string handed to the caller as is, in place of what a device
                        // would return.
                        response.setChipTokens("& 0000600695! C400012 000000000051! Q800026 BNMX00101E0000010330250052! Q900238                                 00123456789ABCDEF0123456789ABCDEF00325288430454153496=140320110000061        000                                                                                FFFFFFFFFFFFFFFFPEREZ GOMEZ/LUCIANA! ET00366 APLINETC08002011A2B3F7210000030320002416601ACA0CD33C4C629E824EAD50CF5277CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E477CC7FA651D9A5E434BA63AB! ER00002 00");
                    }
                }else if(responseNumber == 2){
                    if(manager.getPinpadResponseDTO().getPinpadReadCardDTO().isReadBin()){
                        response.setBinResponse(true);
                        response.setBin("8548402023922396");
                    }else{
                        response.setAccountNumber("8548402023922396");
                        response.setApplicationID("07A000000032010   6");
                        response.setCriptograma("arqc");
                        response.setFirmaElectronica(false);
                        response.setSinFirma(false);
                        response.setCommunication("ENCRYP");
                        response.setCvv(null);
                        response.setExpirationDate(null);
                        // Same field set as scenario 1, but with band input and a different card
                        // number and token block.
                        response.setInput(PinpadConstant.PINPAD_BAND);
                        response.setNip(false);
                        response.setPinpadName("TARJ COSTCO");
                        response.setReverseForty(false);
                        response.setChipTokens("& 0000600695! Q800026 VFVx820D550003275970980901! Q900238                                 0000                              0168548402023922396                        000                                                                                FFFFFFFFFFFFFFFF                              ! ES00060 VFVx820D55QT820111  VFVXV820327597098   50000000000000000000! EY00172 0076D493515D0C04E53BF1F21CF9DB9E1B1A714F222C14E18ADF06F0FA499CB1196606F0FA499CB11966E0FCF7C53CB4E1D20270FC8D08E1C342C8F4AD5D6269A122B9D39D2DCC92140830AE8548CB0231AAD1ACDC48! EZ00098 03402000036480000619000156000190320001C35A7B45F117724F52492B73177C7DA7B5DD863F1E06869E239643663E8B");
                    }
                }else if (responseNumber == 3) {
                    if(manager.getPinpadResponseDTO().getPinpadReadCardDTO().isReadBin()){
                        response.setBinResponse(true);
                        response.setBin("6395090000003484");
                    }else{
                        // Unlike the other scenarios, this one reports magnetic track data and an
                        // expiration date instead of a cryptogram, and its CVV is three spaces
                        // rather than null.
                        response.setTrack1("B6395090000003484^ /TARJETA DE PRUEBA       ^2503501000000000000000634000000");
                        response.setTrack2("6395090000003484=250350100000634");
                        response.setExpirationDate("2503");
                        response.setCvv("   ");
                        response.setAccountNumber("6395090000003484");
                        response.setInput(PinpadConstant.PINPAD_BAND);
                        response.setCriptograma(null);
                        response.setPinpadName("TARJ PAGATODO");
                        response.setFirmaElectronica(false);
                        response.setSinFirma(false);
                        response.setNip(false);
                        response.setReverseForty(false);
                        response.setChipTokens("! ES00060 IG0320v06_10        IG00000000PP82805432500000000A4127777070");
                        response.setApplicationID(null);
                        response.setCommunication("ENCRYP");
                    }
                }
                // When responseNumber matches no scenario, the DTO goes back with no fields set.
                return response;
            }

            /**
             * Every scenario except 4 gets a fixed byte array as its signature; with 4 the sign
             * field is left unset.
             */
            protected  PinpadSignResponseDTO getSignResponse() {
                PinpadSignResponseDTO response = new PinpadSignResponseDTO();
                if(responseNumber !=4){
                    response.setSign("123456780987654321234567".getBytes());
                }
                return response;
            }

            /**
             * Sets reverseForty on the confirm answer only when the stored read response has that
             * flag set to true. Each link in the chain is null-checked, so a missing DTO or flag
             * yields a plain response. All three canned read scenarios set the flag to false, so
             * this branch runs only when the stored read response has been replaced from outside.
             */
            protected PinpadConfirmResponseDTO getConfirmResponse() {
                PinpadConfirmResponseDTO pinpadConfirmResponseDTO = new PinpadConfirmResponseDTO();
                if(manager.getPinpadResponseDTO()!=null && manager.getPinpadResponseDTO().getPinpadReadCardResponseDTO()!=null && manager.getPinpadResponseDTO().getPinpadReadCardResponseDTO().getReverseForty()!=null && manager.getPinpadResponseDTO().getPinpadReadCardResponseDTO().getReverseForty()){
                    // Writes fixed EMV data into the stored confirm request, so on this path a
                    // confirm DTO must already be on the manager.
                    manager.getPinpadResponseDTO().getPinpadConfirmDTO().setEmvFullGradeIcc("5F2A020484820239008407A0000000041010950504400080009A031805039C01009F02060000000959009F03060000000000009F090200029F10120310A00005220000000000000000000000FF9F1A0204849F1E0838323832323233329F2608376735325541F5DC9F2701809F3303E0B0C89F34031E03009F3501229F360203F29F3704B88207AE9F4104000004419F530152");
                    pinpadConfirmResponseDTO.setReverseForty(true);
                }
                return pinpadConfirmResponseDTO;
            }



            /**
             * Clears the update-bins and force-key-injection flags on the DTO after acting on
             * them, so repeating the call does nothing more. The bin update goes to
             * startUpdateBins, which is empty here. Key injection sends the manager's stored
             * inject token through sendMessageInject, which emits a CA2 event.
             */
            protected void finishTransaction(PinpadDTO pinpadDTO) {
        		if(pinpadDTO.isUpdateBins()){
        			PinpadUpdateBinsDTO pinpadUpdateBinsDTO = new PinpadUpdateBinsDTO();
        			pinpadUpdateBinsDTO.setTokenET(pinpadDTO.getTokenET());
        			pinpadDTO.setUpdateBins(false);
        			startUpdateBins();
        		}
        		if(pinpadDTO.isForceKeysInjection()){
        			sendMessageInject(manager.getPinpadResponseDTO().getTokenInject());
        			pinpadDTO.setForceKeysInjection(false);
        		}
        	}


            /**
             * Replaces any earlier manager with a new one wrapping an adapter built from an empty
             * map. Whatever the old manager held is then no longer reachable from this adapter.
             */
            protected void initManager() {
                manager = new POSPinpadBanamexManager(new POSPinpadBanamexAdapter(new HashMap()));
            }

            /**
             * Reports that no port is open, since there is no device behind this adapter.
             */
            public boolean openSerial() {
                return false;
            }

            public void closeSerial() {

            }

           public void synchronize(){

           }

           /**
            * Builds the outgoing ResponseMessage through manager.sendResponse and passes it
            * straight to the listener on the calling thread. sendResponse is called even when no
            * listener is registered.
            */
           private void sendDeviceEvent() {
                ResponseMessage response = manager.sendResponse();
                if(listener!=null){
                        listener.processResponse(response);
                }
            }




            /**
             * Parameterless read: starts a new manager and always requests a BIN-only read, so the
             * listener receives only a BIN for scenarios 1 to 4.
             */
            public void sendMessageReadCard() {
            	initManager();

                logger.debug("[PINPAD DUMMY] CC0 ");
                manager.setSendType(POSPinpadBanamexAdapter.CMD_CC1);
                // Every simulated command sets the response type equal to the send type, so the
                // event answers the same command that was sent.
                manager.setResponseType(manager.getSendType());

                // A fresh request with readBin true must be stored before getReadCardResponse
                // runs, because that method reads the flag.
                manager.getPinpadResponseDTO().setPinpadReadCardDTO(new PinpadReadCardDTO());
                manager.getPinpadResponseDTO().getPinpadReadCardDTO().setReadBin(true);
                manager.getPinpadResponseDTO().setPinpadReadCardResponseDTO(getReadCardResponse());
                sendDeviceEvent();

            }

            /**
             * Full read: the readBin flag on the caller's request decides whether a BIN or a full
             * card record comes back.
             */
            public void sendMessageReadCard(PinpadReadCardDTO pinpadReadCardDTO) {
            	initManager();
                logger.debug("[PINPAD DUMMY] CC1 - amount:" +pinpadReadCardDTO.getAmount() + " CashBackAmount:" +pinpadReadCardDTO.getCashBackAmount()+" TransactionType:"+pinpadReadCardDTO.getTransactionType());
                manager.setSendType(POSPinpadBanamexAdapter.CMD_CC1);

            	manager.setResponseType(manager.getSendType());
                // Stored before the response is built, since getReadCardResponse reads isReadBin
                // from it.
                manager.getPinpadResponseDTO().setPinpadReadCardDTO(pinpadReadCardDTO);

                manager.getPinpadResponseDTO().setPinpadReadCardResponseDTO(getReadCardResponse());
                sendDeviceEvent();
            }

            /**
             * Maps the result code only for the debug log: 00 gives 0, 02 or 03 give 2, and
             * anything else gives 1, so 05 logs 1. getCode must be non-null. The confirm request
             * is stored before the response is built because getConfirmResponse may write EMV data
             * into it.
             */
            public void sendMessageConfirm(PinpadConfirmDTO pinpadConfirmDTO) {
                String tokens="";
                // Only the B5 and B6 tokens are pulled from the chip data, and only for the log;
                // without chip tokens the log shows an empty string.
                if(pinpadConfirmDTO.getChipTokens()!= null){
                    tokens = PinpadUtil.getToken(pinpadConfirmDTO.getChipTokens(), "! B5");
                    tokens+=PinpadUtil.getToken(pinpadConfirmDTO.getChipTokens(), "! B6");
                }
                String code = "1";
                if (pinpadConfirmDTO.getCode().equals("00")) {
                    code = "0";
                } else if (pinpadConfirmDTO.getCode().equals("02") || pinpadConfirmDTO.getCode().equals("03")){
                    code = "2";
                }
                logger.debug("[PINPAD DUMMY] CC4 - banamexCode:"+code +" code:"+pinpadConfirmDTO.getCode()+ " isoCode:" +pinpadConfirmDTO.getIsoCode() + " Authorization:" +pinpadConfirmDTO.getAuthorization()+" tokens:"+tokens);
                manager.setSendType(POSPinpadBanamexAdapter.CMD_CC4);
                manager.setResponseType(manager.getSendType());
                manager.getPinpadResponseDTO().setPinpadConfirmDTO(pinpadConfirmDTO);

                manager.getPinpadResponseDTO().setPinpadConfirmResponseDTO(getConfirmResponse());
                sendDeviceEvent();
            }

            /**
             * The logged cancel code uses different rules from confirm. Code 02, isoCode -1, or
             * both values null give 2, and anything else gives 1. So code 05 with a null isoCode
             * logs 1, while both null logs 2. No confirm request is stored here; the response is
             * built against the DTOs already on the manager.
             */
            public void sendCancelPayment(String code,String isoCode,String tokens) {
                // A null token string becomes empty instead of being parsed.
                if(tokens==null){
                    tokens="";
                }else{
                    tokens = PinpadUtil.getToken(tokens, "! B5") + PinpadUtil.getToken(tokens, "! B6");
                }
                String cancelCode = "1";
                if (code != null && code.equals("02")){
                    cancelCode = "2";
                }else if(isoCode!= null && isoCode.equals("-1")){
                    cancelCode = "2";
                }else if(code == null && isoCode==null){
                    cancelCode = "2";
                }
                logger.debug("[PINPAD DUMMY] CC4 CancelPayment - banamexCode:" +cancelCode+" code:"+code + " isoCode:"+isoCode +" tokens:"+tokens);
                manager.setSendType(POSPinpadBanamexAdapter.CMD_CC4);
                manager.setResponseType(manager.getSendType());
                manager.getPinpadResponseDTO().setPinpadConfirmResponseDTO(getConfirmResponse());
                sendDeviceEvent();
            }

            /**
             * Starts a key-injection flow on a new manager; no DTO is stored before the CA1 event.
             */
            public void sendMessageStartInject() {
            	initManager();
                logger.debug("[PINPAD DUMMY] CA1");
                manager.setSendType(POSPinpadBanamexAdapter.CMD_CA1);
                manager.setResponseType(manager.getSendType());
                sendDeviceEvent();
            }

            /**
             * Reuses the current manager and records the tokens on its response DTO before
             * emitting CA2. finishTransaction calls this with the inject token already held there.
             */
            public void sendMessageInject(String tokens) {
                logger.debug("[PINPAD DUMMY] CA2");
                manager.setSendType(POSPinpadBanamexAdapter.CMD_CA2);
                manager.setResponseType(manager.getSendType());
                manager.getPinpadResponseDTO().setTokenInject(tokens);
                sendDeviceEvent();
            }

            /**
             * A cancelled injection is simulated exactly like a cancelled payment, through the
             * same logging and confirm response.
             */
            public void cancelMessageInject(String code,String isoCode,String tokens) {
                sendCancelPayment(code,isoCode,tokens);
            }

            /**
             * Emits a CA5 event on the current manager; no DTO is set before the event.
             */
            public void sendMessageBines(String tagET) {
                logger.debug("[PINPAD DUMMY] CA5");
                manager.setSendType(POSPinpadBanamexAdapter.CMD_CA5);
                manager.setResponseType(manager.getSendType());
                sendDeviceEvent();
            }

            /**
             * Passing null stops event delivery without stopping response building.
             */
            public void setListener(IListener listener) {
                    this.listener=listener;
            }

            /**
             * Does nothing in the simulator.
             */
            public void sendMessageContactless(String value) {

            }

            /**
             * Does nothing in the simulator.
             */
            public void generalMessage(Map params) {
            }


            /**
             * Empty, so a bin update requested through finishTransaction has no effect here.
             */
            public void startUpdateBins() {
            }

            /**
             * Always uses CMD_S31. The request is stored before the canned signature, which
             * depends only on responseNumber.
             */
            public void sign(PinpadSignDTO pinpadSignDTO) {
                logger.debug("[PINPAD DUMMY] S30/S31");
                manager.setSendType(POSPinpadBanamexAdapter.CMD_S31);
                manager.setResponseType(manager.getSendType());
                manager.getPinpadResponseDTO().setPinpadSignDTO(pinpadSignDTO);
                manager.getPinpadResponseDTO().setPinpadSignResponseDTO(getSignResponse());
                sendDeviceEvent();
            }

            /**
             * Reads through the manager, so a prior initManager call is required.
             */
            public PinpadResponseDTO getPinpadResponseDTO() {
                return manager.getPinpadResponseDTO();
            }

            /**
             * Replaces the manager's DTO; the next initManager call discards it along with the
             * manager.
             */
            public void setPinpadResponseDTO(
                    PinpadResponseDTO pinpadResponseDTO) {
                manager.setPinpadResponseDTO(pinpadResponseDTO);
            }

            }
