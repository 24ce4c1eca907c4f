/*
 * Stand-in for the point-of-sale program that loads the connector (not here): a console that takes
 * PinpadHelper.getCurrent(), reads typed commands, and prints what comes back.
 */
package standin;

import com.norvimex.pinpadConnector.dto.PinpadConfirmDTO;
import com.norvimex.pinpadConnector.dto.PinpadDTO;
import com.norvimex.pinpadConnector.dto.PinpadInjectDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardDTO;
import com.norvimex.pinpadConnector.dto.PinpadReadCardResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadResponseDTO;
import com.norvimex.pinpadConnector.dto.PinpadSignDTO;
import com.norvimex.pinpadConnector.dto.PinpadUpdateBinsDTO;
import com.norvimex.pinpadConnector.helper.PinpadHelper;
import com.norvimex.vtol.direct.BaseConstants;
import com.norvimex.vtol.direct.entities.IListener;
import com.norvimex.vtol.direct.entities.ResponseMessage;
import com.norvimex.vtol.direct.util.POSUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PosConsole implements IListener {
	static final String USAGE = "usage: read|readonly AMOUNT [bin] [key=value...] | confirm CODE AUTH [ISO [EMV_HEX]] | cancel ISO [user]"
			+ " | startinject | inject TOKEN | cancelinject ISO | bins TOKEN_ET | sign [ARG...] | binesid ID"
			+ " | z1 [confirmnip] | z9 HEX | keys TYPE | transport | master KEY_HEX CHECK_HEX CRC_HEX"
			+ " | rsa VERSION_HEX MODULUS_HEX EXPONENT_HEX CRC_HEX | cc1 | quit";

	private final PinpadHelper helper;
	private final LinkedBlockingQueue<PinpadResponseDTO> responses = new LinkedBlockingQueue<PinpadResponseDTO>();
	private PinpadResponseDTO lastRead;

	public PosConsole(PinpadHelper helper) {
		this.helper = helper;
		helper.getController().setListener(this);
	}

	public void processResponse(ResponseMessage message) {
		responses.add((PinpadResponseDTO) message.getMessage());
		helper.processResponse(message);
	}

	/** Runs one command line and returns what it prints. */
	public String run(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		String cmd = words[0].toLowerCase();
		responses.clear();
		try {
			if (cmd.equals("read") || cmd.equals("readonly")) {
				PinpadReadCardDTO dto = new PinpadReadCardDTO();
				dto.setTransactionType(BaseConstants.TransactionType.VENTA);
				dto.setAmount(words[1]);
				dto.setCashBackAmount("0");
				Map params = new HashMap();
				for (int i = 2; i < words.length; i++) {
					if (words[i].equals("bin"))
						dto.setReadBin(true);
					else
						params.put(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
				}
				dto.setAdditionalParams(params);
				PinpadResponseDTO response = cmd.equals("read") ? helper.sendCommandReadCard(cmd, dto)
						: helper.sendCommandReadCardOnly(cmd, dto);
				if (response != null && response.getPinpadReadCardResponseDTO() != null)
					lastRead = response;
				return show(response);
			}
			if (cmd.equals("confirm")) {
				PinpadConfirmDTO dto = new PinpadConfirmDTO();
				dto.setCode(words[1]);
				dto.setAuthorization(words[2]);
				dto.setIsoCode(words.length > 3 ? words[3] : null);
				PinpadReadCardResponseDTO read = lastRead == null ? null : lastRead.getPinpadReadCardResponseDTO();
				if (read != null) {
					dto.setChipTokens(read.getChipTokens());
					dto.setEmvFullGradeIcc(read.getEmvFullGradeIcc());
				}
				if (words.length > 4)
					dto.setEmvFullGradeIcc(words[4]);
				return show(helper.sendCommandConfirm(cmd, dto));
			}
			if (cmd.equals("cancel")) {
				PinpadReadCardResponseDTO read = lastRead == null ? null : lastRead.getPinpadReadCardResponseDTO();
				return show(helper.sendCancelPayment(words[1], null, read == null ? null : read.getEmvFullGradeIcc(),
						words.length > 2 && words[2].equals("user")));
			}
			if (cmd.equals("startinject"))
				return show(helper.startResetKeys());
			if (cmd.equals("inject")) {
				PinpadInjectDTO dto = new PinpadInjectDTO();
				dto.setToken(line.trim().substring(words[0].length()).trim());
				return show(helper.sendResetKeys(dto));
			}
			if (cmd.equals("cancelinject")) {
				helper.sendCancelInjectKeys(words[1], null);
				return show(waitDirect());
			}
			if (cmd.equals("bins")) {
				PinpadUpdateBinsDTO dto = new PinpadUpdateBinsDTO();
				dto.setTokenET(line.trim().substring(words[0].length()).trim());
				return show(helper.startUpdateBins(dto));
			}
			if (cmd.equals("sign")) {
				PinpadSignDTO dto = new PinpadSignDTO();
				dto.setArgs(Arrays.copyOfRange(words, 1, words.length));
				return show(helper.sendSign(dto));
			}
			if (cmd.equals("binesid"))
				return show(helper.setBinesID(words[1]));
			PinpadDTO dto = new PinpadDTO();
			if (cmd.equals("z1")) {
				dto.setConfirmNip(words.length > 1);
				helper.getController().sendMessageZ1(dto);
			} else if (cmd.equals("z9")) {
				dto.setWorkingKey(hex(words[1]));
				helper.getController().sendMessageZ9(dto);
			} else if (cmd.equals("keys")) {
				dto.setKeyType(words[1]);
				helper.getController().keysValidation(dto);
			} else if (cmd.equals("transport")) {
				helper.getController().transportKey();
			} else if (cmd.equals("master")) {
				dto.setMasterKey(hex(words[1]));
				dto.setCheckValue(hex(words[2]));
				dto.setCrc32(hex(words[3]));
				helper.getController().masterKeyInjection(dto);
			} else if (cmd.equals("rsa")) {
				dto.setVersionRsa(hex(words[1]));
				dto.setModuloRsa(hex(words[2]));
				dto.setExponenteRsa(hex(words[3]));
				dto.setCrc32Rsa(hex(words[4]));
				helper.getController().injectKeyRSA(dto);
			} else if (cmd.equals("cc1")) {
				helper.getController().sendMessageCC1(dto);
			} else {
				return USAGE;
			}
			return show(waitDirect());
		} catch (IndexOutOfBoundsException e) {
			return USAGE;
		} catch (NumberFormatException e) {
			return USAGE;
		} catch (RuntimeException e) {
			return "error: " + e;
		}
	}

	private PinpadResponseDTO waitDirect() throws InterruptedException {
		long end = System.currentTimeMillis() + helper.getTimeOut();
		PinpadResponseDTO response;
		do {
			response = responses.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		} while (response != null && "01".equals(response.getResponseCode()));
		return response;
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/** The response code, the message and the filled fields of the nested DTOs. */
	static String show(PinpadResponseDTO response) throws Exception {
		if (response == null)
			return "no response (timeout)";
		StringBuilder text = new StringBuilder(response.getResponseCode() + " " + response.getMessage());
		fields(text, "", response);
		return text.toString();
	}

	private static void fields(StringBuilder text, String prefix, Object dto) throws Exception {
		Method[] methods = dto.getClass().getMethods();
		Arrays.sort(methods, (a, b) -> a.getName().compareTo(b.getName()));
		for (Method m : methods) {
			String name = m.getName();
			if (m.getParameterTypes().length > 0 || m.getDeclaringClass() == Object.class
					|| !(name.startsWith("get") || name.startsWith("is")) || name.equals("getSignByteArray")
					|| name.equals("getResponseCode") || name.equals("getMessage"))
				continue;
			Object value = m.invoke(dto);
			if (value == null || Boolean.FALSE.equals(value) || "".equals(value))
				continue;
			name = prefix + name.substring(name.startsWith("is") ? 2 : 3);
			if (value.getClass().getName().startsWith("com.norvimex.pinpadConnector.dto."))
				fields(text, name + ".", value);
			else
				text.append("\n  ").append(name).append('=').append(value instanceof byte[] ? POSUtil.getAscToHex((byte[]) value)
						: value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		}
	}

	public static void main(String[] args) throws Exception {
		PosConsole console = new PosConsole(PinpadHelper.getCurrent());
		System.out.println(USAGE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine())
			System.out.println(console.run(line));
		System.exit(0);
	}
}
