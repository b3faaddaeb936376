#!/usr/bin/env python3
# Stand-in for the app's remote media host and SHOUTCAST-style live stream
# server, for local runs and tests. Python 3 standard library only.
#
#   GET /media/<name>  files from stubs/media/
#   GET /live          endless generated WAV tone stream
#   GET /7.html        SHOUTCAST v1 status line built from real listener counts
#   anything else      404
#
# Usage: python3 stubs/media_server.py [--port 8765] [--max-listeners 100] [--song "Live katha"]

import argparse
import array
import math
import os
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MEDIA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")
TYPES = {".wav": "audio/wav", ".m3u": "audio/x-mpegurl"}

# Live stream format: 8 kHz mono 16-bit PCM -> 128 kbps.
RATE, CHANNELS, BITS = 8000, 1, 16
BITRATE_KBPS = RATE * CHANNELS * BITS // 1000
CHUNK_SECONDS = 0.1
TONE_HZ = 440.0


def wav_header(data_size):
    block = CHANNELS * BITS // 8
    return (b"RIFF" + struct.pack("<I", data_size + 36) + b"WAVE"
            + b"fmt " + struct.pack("<IHHIIHH", 16, 1, CHANNELS, RATE,
                                    RATE * block, block, BITS)
            + b"data" + struct.pack("<I", data_size))


class Listeners:
    """Counts open /live connections; thread-safe."""

    def __init__(self, limit):
        self.limit = limit
        self.current = 0
        self.peak = 0
        self.seen = set()
        self.lock = threading.Lock()

    def join(self, ip, agent):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.seen.add((ip, agent))

    def leave(self):
        with self.lock:
            self.current -= 1

    def snapshot(self):
        with self.lock:
            return self.current, self.peak, len(self.seen)


class Handler(BaseHTTPRequestHandler):
    server_version = "StubMediaServer/1.0"

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path.startswith("/media/"):
            self.serve_media(path[len("/media/"):])
        elif path == "/live":
            self.serve_live()
        elif path == "/7.html":
            self.serve_status()
        else:
            self.send_error(404)

    def serve_media(self, name):
        full = os.path.realpath(os.path.join(MEDIA_DIR, name))
        if (not name or "/" in name or "\\" in name
                or os.path.dirname(full) != os.path.realpath(MEDIA_DIR)
                or not os.path.isfile(full)):
            self.send_error(404)
            return
        with open(full, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", TYPES.get(os.path.splitext(name)[1].lower(), "application/octet-stream"))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def serve_live(self):
        listeners = self.server.listeners
        listeners.join(self.client_address[0], self.headers.get("User-Agent", ""))
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            self.wfile.write(wav_header(0xFFFFFFFF - 36))
            n = int(RATE * CHUNK_SECONDS)
            step = 2 * math.pi * TONE_HZ / RATE
            sample = 0
            due = time.monotonic()
            while True:
                pcm = array.array("h", (int(8000 * math.sin(step * (sample + i)))
                                        for i in range(n)))
                if sys.byteorder == "big":
                    pcm.byteswap()
                self.wfile.write(pcm.tobytes())
                self.wfile.flush()
                sample = (sample + n) % RATE  # 440 Hz fits a whole number of cycles per second
                due += CHUNK_SECONDS
                time.sleep(max(0.0, due - time.monotonic()))
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError, TimeoutError):
            pass
        finally:
            listeners.leave()

    def serve_status(self):
        current, peak, unique = self.server.listeners.snapshot()
        fields = [current, 1, peak, self.server.listeners.limit, unique,
                  BITRATE_KBPS, self.server.song]
        body = ("<html><body>%s</body></html>"
                % ",".join(str(x) for x in fields)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    ap = argparse.ArgumentParser(description="Stand-in media / SHOUTCAST-style server")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--max-listeners", type=int, default=100)
    ap.add_argument("--song", default="Live katha")
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.listeners = Listeners(args.max_listeners)
    server.song = args.song
    print("media server on http://localhost:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
