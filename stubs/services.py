#!/usr/bin/env python3
"""Stand-ins for the outside services and the microphone used by the AI jobs (Python 3, stdlib).

--ai PORT     the OpenAI-style chat and speech service (ai/ChatGPTAPI.java) on 127.0.0.1:
              POST /v1/chat/completions (text chat and the audio prompt) and POST /v1/audio/speech.
              No AI is served: the reply is computed from the request (it echoes the question and
              describes it; a list request gets its list back as "[a, b, ...]").
--polly PORT  Amazon Polly (web/AmazonTTSAPI.java through the AWS SDK) on 127.0.0.1:
              GET /v1/voices (a fixed, stable voice list) and POST /v1/speech.
--mic FIFO    the microphone: writes a spoken question as 16 kHz 16-bit mono PCM at real pace into
              the named pipe FIFO, which stubs/sound/asound.conf hands to ALSA capture.
Speech is real audio of the text, made with espeak-ng and encoded as MP3 with lame.
"""
import argparse, base64, json, os, signal, subprocess, sys, tempfile, threading, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

MODELS = {"gpt-4o-mini", "gpt-4o", "gpt-4.1", "gpt-4.1-mini", "gpt-4o-mini-audio-preview",
          "gpt-4o-audio-preview", "gpt-4o-mini-tts", "tts-1", "tts-1-hd"}
SPEECH_LIMIT = 4096

# Polly voices: Id, LanguageCode, LanguageName, Gender; the order is the service order.
STANDARD = """Joanna en-US US_English Female;Matthew en-US US_English Male;Ivy en-US US_English Female
Justin en-US US_English Male;Kendra en-US US_English Female;Kimberly en-US US_English Female
Salli en-US US_English Female;Joey en-US US_English Male;Amy en-GB British_English Female
Brian en-GB British_English Male;Emma en-GB British_English Female;Nicole en-AU Australian_English Female
Russell en-AU Australian_English Male;Hans de-DE German Male;Marlene de-DE German Female
Vicki de-DE German Female;Celine fr-FR French Female;Mathieu fr-FR French Male
Conchita es-ES Castilian_Spanish Female;Enrique es-ES Castilian_Spanish Male;Carla it-IT Italian Female
Giorgio it-IT Italian Male;Ines pt-PT Portuguese Female;Cristiano pt-PT Portuguese Male
Jacek pl-PL Polish Male;Ewa pl-PL Polish Female;Tatyana ru-RU Russian Female
Maxim ru-RU Russian Male;Lotte nl-NL Dutch Female;Ruben nl-NL Dutch Male"""
NEURAL = """Joanna en-US US_English Female;Matthew en-US US_English Male;Ivy en-US US_English Female
Kendra en-US US_English Female;Amy en-GB British_English Female;Brian en-GB British_English Male
Olivia en-AU Australian_English Female;Vicki de-DE German Female;Daniel de-DE German Male
Lea fr-FR French Female;Remi fr-FR French Male;Lucia es-ES Castilian_Spanish Female
Sergio es-ES Castilian_Spanish Male;Bianca it-IT Italian Female;Adriano it-IT Italian Male
Ola pl-PL Polish Female"""


def voices(table, engine):
    out = []
    for v in table.replace("\n", ";").split(";"):
        vid, code, lang, gender = v.split()
        out.append({"Id": vid, "Name": vid, "LanguageCode": code, "Gender": gender,
                    "LanguageName": lang.replace("_", " "), "SupportedEngines": [engine]})
    return out


VOICES = {"standard": voices(STANDARD, "standard"), "neural": voices(NEURAL, "neural")}


def speech_wav(text, lang="en"):
    """WAV bytes (22050 Hz mono) of the text spoken by espeak-ng."""
    for voice in (lang.lower(), "en"):
        r = subprocess.run(["espeak-ng", "-v", voice, "--stdout", "--stdin"], input=text.encode(), capture_output=True)
        if r.returncode == 0 and r.stdout:
            return r.stdout
    raise RuntimeError(r.stderr.decode())


def speech_mp3(text, lang="en"):
    with tempfile.TemporaryDirectory() as d:
        src, dst = os.path.join(d, "s.wav"), os.path.join(d, "s.mp3")
        with open(src, "wb") as f:
            f.write(speech_wav(text, lang))
        subprocess.run(["lame", "--quiet", src, dst], check=True)
        with open(dst, "rb") as f:
            return f.read()


def wav_seconds(data):
    """Length of a base64 WAV (the recording sent with the audio prompt)."""
    with wave.open(__import__("io").BytesIO(base64.b64decode(data))) as w:
        return w.getnframes() / w.getframerate()


def chat_reply(req):
    """The answer to a chat request, computed from its messages."""
    system, question, audio = "", "", None
    for m in req.get("messages", []):
        c = m.get("content")
        if m.get("role") == "developer":
            system = c
        elif m.get("role") == "user":
            if isinstance(c, list):
                question = " ".join(p.get("text", "") for p in c if p.get("type") == "text")
                audio = next((p["input_audio"]["data"] for p in c if p.get("type") == "input_audio"), None)
            else:
                question = c or ""
    if "square brackets" in question:
        # the core vocabulary's list request: the list follows the instruction
        items = question.rsplit("square brackets", 1)[1]
        sep = "\n" if "newline separator" in question else ","
        items = [i.strip() for i in items.split(sep) if i.strip()]
        return "[" + (sep + " " if sep == "," else sep).join(items) + "]"
    if "new line" in system and ":" in question:
        # list instruction: one item per line, taken from the phrase after the colon
        return "\n".join(w.strip(".,;!?") for w in question.rsplit(":", 1)[1].split())
    lines = ["**Stand-in reply** (%s)" % req.get("model")]
    if audio is not None:
        lines.append("I heard %.1f seconds of audio." % wav_seconds(audio))
    if question:
        lines.append("You asked: *%s*" % question.strip())
        lines.append("That is %d words; backwards: %s" % (len(question.split()), question.strip()[::-1]))
    return "\n\n".join(lines)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.server.name, fmt % args))

    def send(self, code, body, ctype="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, code, message):
        self.send(code, {"error": {"message": message, "type": "invalid_request_error"}})

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

    def do_GET(self):
        u = urlparse(self.path)
        if self.server.name == "polly" and u.path == "/v1/voices":
            engine = parse_qs(u.query).get("Engine", ["standard"])[0]
            return self.send(200, {"Voices": VOICES.get(engine, [])})
        self.error(404, "Not found: " + u.path)

    def do_POST(self):
        path, req = urlparse(self.path).path, self.body()
        if self.server.name == "ai" and path.endswith("/chat/completions"):
            if req.get("model") not in MODELS:
                return self.error(400, "The model `%s` does not exist." % req.get("model"))
            content = chat_reply(req)
            tokens = len(json.dumps(req.get("messages")).split()) + len(content.split())
            return self.send(200, {"object": "chat.completion", "model": req.get("model"),
                                   "choices": [{"index": 0, "finish_reason": "stop",
                                                "message": {"role": "assistant", "content": content}}],
                                   "usage": {"total_tokens": tokens}})
        if self.server.name == "ai" and path.endswith("/audio/speech"):
            text = req.get("input", "")
            if len(text) > SPEECH_LIMIT:
                return self.error(400, "Input is longer than %d characters." % SPEECH_LIMIT)
            return self.send(200, speech_mp3(text), "audio/mpeg")
        if self.server.name == "polly" and path == "/v1/speech":
            voice = next((v for v in VOICES["standard"] + VOICES["neural"] if v["Id"] == req.get("VoiceId")), None)
            if voice is None:
                return self.send(400, {"message": "Invalid VoiceId"})
            return self.send(200, speech_mp3(req.get("Text", ""), voice["LanguageCode"]), "audio/mpeg")
        self.error(404, "Not found: " + path)


def serve(name, port):
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.name = name
    threading.Thread(target=server.serve_forever, daemon=True).start()


def mic(fifo):
    """Each time capture opens the pipe: half a second of silence, the question, then silence."""
    with wave.open(__import__("io").BytesIO(speech_wav("Good morning. How do you say thank you in German?"))) as w:
        rate, frames = w.getframerate(), w.readframes(w.getnframes())
    src = [int.from_bytes(frames[i:i + 2], "little", signed=True) for i in range(0, len(frames), 2)]
    pcm = b"".join(src[int(i * rate / 16000)].to_bytes(2, "little", signed=True)
                   for i in range(len(src) * 16000 // rate))
    data, chunk = bytes(16000) + pcm, 4096
    while True:
        try:
            with open(fifo, "wb", buffering=0) as f:
                t, i = time.monotonic(), 0
                while True:
                    part = data[i:i + chunk]
                    f.write(part + bytes(chunk - len(part)))
                    i += chunk
                    t += chunk / 32000
                    time.sleep(max(0, t - time.monotonic()))
        except BrokenPipeError:
            pass


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--ai", type=int)
    p.add_argument("--polly", type=int)
    p.add_argument("--mic")
    a = p.parse_args()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    if a.ai:
        serve("ai", a.ai)
    if a.polly:
        serve("polly", a.polly)
    try:
        if a.mic:
            if not os.path.exists(a.mic):
                os.mkfifo(a.mic)
            mic(a.mic)
        else:
            signal.pause()
    finally:
        if a.mic and os.path.exists(a.mic):
            os.remove(a.mic)
