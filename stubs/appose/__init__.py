# Stand-in for Appose's Python package, which no registry reachable here serves: only its worker.
