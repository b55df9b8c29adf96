# Stand-in for the worker of Appose's Python package, which no registry reachable here serves.
# It speaks the JSON-lines protocol of Appose 0.9.0's Service: one request a line on stdin, one
# response a line on stdout. An EXECUTE request is answered with LAUNCH, then runs its script with
# the inputs as variables and a `task` whose `outputs` it returns with COMPLETION, or FAILURE
# with the traceback as `error`.
import json
import sys
import traceback


class Task:
    def __init__(self):
        self.outputs = {}


def _respond(out, uuid, response_type, **fields):
    response = {"task": uuid, "responseType": response_type}
    response.update(fields)
    out.write(json.dumps(response) + "\n")
    out.flush()


def main():
    out = sys.stdout
    # What a script prints must not mix with the responses.
    sys.stdout = sys.stderr
    for line in sys.stdin:
        if not line.strip():
            continue
        request = json.loads(line)
        if request.get("requestType") != "EXECUTE":
            continue
        uuid = request["task"]
        _respond(out, uuid, "LAUNCH")
        task = Task()
        variables = dict(request.get("inputs") or {})
        variables["task"] = task
        try:
            exec(compile(request["script"], "<task>", "exec"), variables)
        except Exception:
            _respond(out, uuid, "FAILURE", error=traceback.format_exc())
            continue
        _respond(out, uuid, "COMPLETION", outputs=task.outputs)
